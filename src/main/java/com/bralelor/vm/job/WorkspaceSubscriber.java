/*
 * Listens on the "workspace_delete" Redis channel and, when a Java-serialized workspace id
 * arrives, detaches everything bound to that workspace: carts, servers, orders, resource pools,
 * product groups, quotas and keypairs. Bodies are read through an ObjectInputStream restricted to
 * java.lang.String, and try-with-resources closes both streams. The release steps run one after
 * another with no compensation, so an exception in one skips the rest and is only logged.
 */
package com.bralelor.vm.job;

import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.service.CloudServerService;
import com.bralelor.vm.service.KeypairService;
import com.bralelor.vm.service.OrderService;
import com.bralelor.vm.service.ProductGroupService;
import com.bralelor.vm.service.QuotaService;
import com.bralelor.vm.service.ResourcePoolService;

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
public class WorkspaceSubscriber implements MessageListener {

    @Resource
    private RedisMessageListenerContainer redisMessageListenerContainer;
    @Resource
    private CloudServerService cloudServerService;
    @Resource
    private OrderService orderService;
    @Resource
    private ResourcePoolService resourcePoolService;
    @Resource
    private ProductGroupService productGroupService;
    @Resource
    private KeypairService keypairService;
    @Resource
    private QuotaService quotaService;

    /**
     * Subscription happens after ApplicationReadyEvent; the adapter passes messages straight to
     * onMessage because this bean is a MessageListener.
     */
    @EventListener
    public void init(ApplicationReadyEvent readyEvent) {
        String topic = "workspace_delete";
        LogUtil.info("订阅 Topic: " + topic);
        redisMessageListenerContainer.addMessageListener(new MessageListenerAdapter(this), new ChannelTopic(topic));
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        // 创建 ByteArrayInputStream，设置其中的字节数组为对象的序列化字节到 message 中
        try (ByteArrayInputStream bis = new ByteArrayInputStream(message.getBody());
             // 读出流中的对象
             ObjectInput in = newStringInput(bis)) {
            Object o = in.readObject();
            // Null or non-String payloads are ignored without logging.
            if (!(o instanceof String)) {
                return;
            }
            // Order matters on failure: if, say, releaseWorkspaceOrder throws, the resource pool,
            // product group, quota and keypair releases never run for this message, and nothing
            // retries them.
            String workspaceId = (String) o;
            // 清空工作空间里面的购物车
            orderService.clearCartOfWorkspace(workspaceId);
            // 解绑机器
            cloudServerService.releaseWorkspaceResource(workspaceId);
            // 删除订单
            orderService.releaseWorkspaceOrder(workspaceId);
            // 解绑资源池
            resourcePoolService.releaseWorkspaceResourcePool(workspaceId);
            // 解绑产品组
            productGroupService.releaseWorkspaceProductGroup(workspaceId);
            // 解绑资源分配
            quotaService.releaseWorkspaceQuota(workspaceId);
            // 解绑密钥
            keypairService.releaseWorkspaceKeypair(workspaceId);
        } catch (IOException | ClassNotFoundException e) {
            // This branch covers unreadable bodies and the InvalidClassException raised by the
            // String-only check.
            LogUtil.error(e);
        } catch (Exception e) {
            // Any runtime failure from the release services is logged here with its message.
            LogUtil.error(e.getMessage(), e);
        }
    }

    /**
     * Strings are read without calling resolveClass; any other class descriptor is rejected here
     * before an object is built.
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
