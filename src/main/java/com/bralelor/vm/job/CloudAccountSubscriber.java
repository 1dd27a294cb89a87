/*
 * Keeps local cloud account state in step with serialized CloudAccount objects published on the
 * Redis channel "cloud_account". After startup, init registers this bean on the shared listener
 * container. onMessage then deserializes each message body with a class filter and ignores
 * accounts the account service does not mark as infrastructure. It deletes accounts whose status
 * is DELETED, and for other accounts it reloads the stored record and may start a sync.
 */
package com.bralelor.vm.job;

import com.bralelor.commons.server.base.domain.CloudAccount;
import com.bralelor.commons.server.constants.CloudAccountConstants;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.service.AccountService;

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
import org.thymeleaf.util.StringUtils;

@Component
public class CloudAccountSubscriber implements MessageListener {

    @Resource
    private RedisMessageListenerContainer redisMessageListenerContainer;

    @Resource
    private AccountService accountService;

    /**
     * Runs once the application is ready, so the listener is added to an already configured
     * container. A subscription failure is logged and rethrown as a RuntimeException, which
     * escapes the event listener.
     */
    @EventListener
    public void init(ApplicationReadyEvent event) {
        String topic = "cloud_account";
        try {
            LogUtil.info("subscribing topic:" + topic);
            redisMessageListenerContainer.addMessageListener(new MessageListenerAdapter(this), new ChannelTopic(topic));
        } catch (Exception e) {
            LogUtil.error("failed to subscribe topic: " + topic, e);
            throw new RuntimeException(e);
        }
    }


    @Override
    public void onMessage(Message message, byte[] pattern) {
        // Every class descriptor in the stream goes through resolveClass, which rejects names that
        // fail isAllowedClass with an InvalidClassException before the class is loaded.
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(message.getBody());
             ObjectInput input = new ObjectInputStream(byteStream) {
                 @Override
                 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                     if (!isAllowedClass(desc.getName())) {
                         throw new InvalidClassException(desc.getName(), "Unexpected class in cloud account message");
                     }
                     return super.resolveClass(desc);
                 }
             }
        ) {
            // Objects that are not CloudAccount instances are read and then ignored without any
            // log entry.
            Object o = input.readObject();
            if (o instanceof CloudAccount) {
                CloudAccount account = (CloudAccount) o;

                if (!accountService.isInfrastructure(account.getId())) {
                    LogUtil.debug("收到的云账号不符合要求，accountName: " + account.getName());
                    return;
                }

                if (StringUtils.equals(CloudAccountConstants.Status.DELETED.name(), account.getStatus())) {
                    LogUtil.info("删除云账号: " + account.getName());
                    accountService.delete(account);
                }
                else {
                    // The sync status is taken from the message before the account variable is
                    // replaced by the stored record, because the check below compares both values.
                    String status = account.getSyncStatus();
                    account = accountService.getCloudAccountByPrimaryKey(account.getId());
                    if (account == null) {
                        return;
                    }
                    // A sync starts only when the message says pending and the stored record is
                    // not already in sync. This keeps a repeated pending message from starting a
                    // second sync while one is running.
                    if (StringUtils.equals(CloudAccountConstants.SyncStatus.pending.name(), status) &&
                            !StringUtils.equals(CloudAccountConstants.SyncStatus.sync.name(), account.getSyncStatus())) {
                        LogUtil.info("同步云账号: " + account.getName());
                        accountService.sync(account);
                    }
                }
            }
        } catch (Throwable e) {
            LogUtil.error(e);
        }
    }

    /**
     * Strips any leading "[" array markers, then accepts the name if it matches one of three
     * cases. First, a primitive array: "[[I" becomes "I", whose length is 1, so it is accepted.
     * Second, CloudAccount or one of its superclasses, with object arrays unwrapped first, so
     * "[Ljava.util.Date;" is checked as "java.util.Date". Third, any name under java.lang,
     * java.util or java.math.
     */
    private static boolean isAllowedClass(String className) {
        String name = className;
        boolean array = false;
        while (name.startsWith("[")) {
            name = name.substring(1);
            array = true;
        }
        if (array) {
            if (name.length() == 1) {
                return true;
            }
            if (name.startsWith("L") && name.endsWith(";")) {
                name = name.substring(1, name.length() - 1);
            }
        }
        for (Class<?> c = CloudAccount.class; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(name)) {
                return true;
            }
        }
        return name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("java.math.");
    }
}
