/*
 * Listens on the "user_delete" Redis channel and clears the cart of the user whose Java-serialized
 * id arrives in each message. The listener is registered only once the application is ready.
 * Bodies are read through a stream that rejects every class descriptor except java.lang.String.
 */
package com.bralelor.vm.job;

import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.service.OrderService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.annotation.Resource;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.adapter.MessageListenerAdapter;
import org.springframework.stereotype.Component;

@Component
public class UserSubscriber implements MessageListener {

    @Resource
    private RedisMessageListenerContainer redisMessageListenerContainer;
    @Resource
    private OrderService orderService;

    /**
     * Registration waits for ApplicationReadyEvent. Because this bean is itself a MessageListener,
     * the adapter hands messages straight to onMessage.
     */
    @EventListener
    public void init(ApplicationReadyEvent readyEvent) {
        String topic = "user_delete";
        LogUtil.info("订阅 Topic: " + topic);
        redisMessageListenerContainer.addMessageListener(new MessageListenerAdapter(this), new ChannelTopic(topic));
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        // 创建 ByteArrayInputStream，设置其中的字节数组为对象的序列化字节到 message 中
        ByteArrayInputStream bis = new ByteArrayInputStream(message.getBody());
        try {
            // 读出流中的对象
            ObjectInput in = newStringInput(bis);
            Object o = in.readObject();
            // A null or any non-String value is dropped silently, so no cart is cleared.
            if (!(o instanceof String)) {
                return;
            }
            String userId = (String) o;
            orderService.clearCartOfUser(userId);

        } catch (IOException | ClassNotFoundException e) {
            // InvalidClassException from the class check is an IOException and lands here;
            // failures from clearing the cart fall to the general catch.
            LogUtil.error(e);
        } catch (Exception e) {
            LogUtil.error(e.getMessage(), e);
        }
    }

    /**
     * A serialized String carries no class descriptor, so it is read without reaching
     * resolveClass; any other object's class is checked here and rejected unless it is exactly
     * java.lang.String.
     */
    private static ObjectInput newStringInput(ByteArrayInputStream bis) throws IOException {
        return new ObjectInputStream(bis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unsupported class");
                }
                return super.resolveClass(desc);
            }
        };
    }
}
