/*
 * Finds cloud servers whose expiry falls on one of the configured notice days and warns about
 * them. Separately, it stops servers that have already expired and reports them. Both paths read
 * the expire policy from the system parameters and pass a server list to sendNotificationInternal,
 * along with a NotificationOption that picks the pre-expiry or stopped templates. Recipients come
 * from three independent sources: each server's applying user, a fixed list of extra addresses,
 * and the members of each server's workspace. Each send renders a Thymeleaf template once and
 * delivers it as an in-app announcement to users with an id and as HTML mail to each address.
 */
package com.bralelor.vm.service;

import com.bralelor.commons.server.base.domain.CloudServer;
import com.bralelor.commons.server.base.domain.Notification;
import com.bralelor.commons.server.base.domain.User;
import com.bralelor.commons.server.base.domain.UserExample;
import com.bralelor.commons.server.base.domain.UserRole;
import com.bralelor.commons.server.base.domain.UserRoleExample;
import com.bralelor.commons.server.base.mapper.UserMapper;
import com.bralelor.commons.server.base.mapper.UserRoleMapper;
import com.bralelor.commons.server.constants.NotificationConstants;
import com.bralelor.commons.server.constants.RoleConstants;
import com.bralelor.commons.server.service.MailService;
import com.bralelor.commons.server.service.NotificationService;
import com.bralelor.commons.utils.LogUtil;
import com.bralelor.vm.dto.VmCloudServerDTO;
import com.bralelor.vm.dto.request.ExpirePolicyRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

@Service
@Transactional(rollbackFor = Exception.class)
public class ExpireService {

    /**
     * Kept as a double so that diff / ONE_DAY divides in floating point and Math.ceil can round a
     * partial day up; with a long the division would truncate first.
     */
    private static final double ONE_DAY = 1000 * 60 * 60 * 24;
    private static final String EMAIL_TEMPLATE = "email/expire-notification";
    private static final String WORKSPACE_EMAIL_TEMPLATE = "email/expire-notification-workspace";

    private static final String STOPPED_EMAIL_TEMPLATE = "email/stopped-notification";
    private static final String STOPPED_WORKSPACE_EMAIL_TEMPLATE = "email/stopped-notification-workspace";

    @Resource
    private SystemParameterService systemParameterService;
    @Resource
    private CloudServerService cloudServerService;
    @Resource
    private UserMapper userMapper;
    @Resource
    private UserRoleMapper userRoleMapper;
    @Resource
    private MailService mailService;
    @Resource
    private NotificationService notificationService;
    @Resource
    private TemplateEngine templateEngine;

    /**
     * Chooses the title and template pair the send helpers use; sendNotification passes PreExpired
     * and shutdownServer passes Stopped.
     */
    private enum NotificationOption {
        Stopped,
        PreExpired
    }

    /**
     * 发送过期通知
     */
    public void sendNotification() {
        ExpirePolicyRequest expirePolicy = systemParameterService.getExpirePolicy();

        long now = System.currentTimeMillis();

        // Nothing is sent unless at least one notice day is configured and at least one recipient
        // source (workspace members, applying user or extra addresses) is enabled.
        if (CollectionUtils.isNotEmpty(expirePolicy.getExpireNoticeDay()) && (
                expirePolicy.getExpireNoticeAll() || expirePolicy.getExpireNoticeUser()
                        || CollectionUtils.isNotEmpty(expirePolicy.getExpireNoticeOthers()))) {
            List<VmCloudServerDTO> expireServers = cloudServerService.getUnExpiredServer();

            if (CollectionUtils.isEmpty(expireServers)) {
                return;
            }

            Iterator<VmCloudServerDTO> iterator = expireServers.iterator();
            while (iterator.hasNext()) {
                VmCloudServerDTO vmCloudServer = iterator.next();
                long diff = vmCloudServer.getExpiredTime() - now;
                // Days left, rounded up: 36 hours gives 1.5 and ceil makes it 2, exactly 72 hours
                // gives 3, and a time less than a day in the past gives a value above -1 that ceil
                // turns into 0. The server stays only if this number is one of the notice days.
                int expireDay = Double.valueOf(Math.ceil(diff / ONE_DAY)).intValue();
                if (!expirePolicy.getExpireNoticeDay().contains(expireDay)) {
                    // Removes entries in place from the list returned by getUnExpiredServer, so
                    // only servers due on a notice day reach the senders.
                    iterator.remove();
                }
            }

            // All servers may have been filtered out, and then no mail or announcement is made.
            if (CollectionUtils.isEmpty(expireServers)) {
                return;
            }

            sendNotificationInternal(expireServers, expirePolicy, NotificationOption.PreExpired);
        }
    }

    /**
     * The sources are handled independently, in the order applying user, extra addresses,
     * workspace, so someone who is both an applying user and a workspace member gets one message
     * from each. Boolean.TRUE.equals treats a null flag as off.
     */
    public void sendNotificationInternal(List<VmCloudServerDTO> vmCloudServers, ExpirePolicyRequest expirePolicy, NotificationOption option) {
        if (Boolean.TRUE.equals(expirePolicy.getExpireNoticeUser())) {
            sendExpiredMailForApplyUser(vmCloudServers, option);
        }

        if (CollectionUtils.isNotEmpty(expirePolicy.getExpireNoticeOthers())) {
            sendExpiredMailForOther(vmCloudServers, expirePolicy.getExpireNoticeOthers(), option);
        }

        if (Boolean.TRUE.equals(expirePolicy.getExpireNoticeAll())) {
            sendExpiredMailForWorkspace(vmCloudServers, option);
        }
    }

    private void sendExpiredMailForApplyUser(List<VmCloudServerDTO> vmCloudServers, NotificationOption option) {
        // Servers with no applying user are dropped, and the rest are grouped by that user's id,
        // so each user gets one message listing only their own servers.
        Map<String, List<VmCloudServerDTO>> collect = vmCloudServers.stream().filter(vmCloudServerDTO -> StringUtils.isNotEmpty(vmCloudServerDTO.getApplyUser())).collect(Collectors.groupingBy(VmCloudServerDTO::getApplyUser));
        for (String applyUser : collect.keySet()) {
            User user = userMapper.selectByPrimaryKey(applyUser);
            // Users that no longer exist or have no email are skipped entirely, so they get no
            // announcement either.
            if (user != null && StringUtils.isNotEmpty(user.getEmail())) {
                if (NotificationOption.PreExpired.equals(option)) {
                    sendPreExpiredEmailForOthers(Collections.singletonList(user), collect.get(applyUser));
                }
                if (NotificationOption.Stopped.equals(option)) {
                    sendExpiredEmailForOthers(Collections.singletonList(user), collect.get(applyUser));
                }
            }
        }
    }

    private void sendExpiredMailForOther(List<VmCloudServerDTO> vmCloudServers, List<String> otherUserEmails, NotificationOption option) {
        List<User> users = new ArrayList<>();
        for (String email : otherUserEmails) {
            // These User objects carry only an email and no id, so sendEmail mails them but
            // creates no announcement; each address receives the whole server list.
            User user = new User();
            user.setEmail(email);
            users.add(user);
        }

        if (NotificationOption.PreExpired.equals(option)) {
            sendPreExpiredEmailForOthers(users, vmCloudServers);
        }
        if (NotificationOption.Stopped.equals(option)) {
            sendExpiredEmailForOthers(users, vmCloudServers);
        }
    }

    private void sendExpiredMailForWorkspace(List<VmCloudServerDTO> vmCloudServers, NotificationOption option) {
        Map<String, List<VmCloudServerDTO>> collect = vmCloudServers.stream().filter(cloudServer -> StringUtils.isNotEmpty(cloudServer.getWorkspaceId())).collect(Collectors.groupingBy(CloudServer::getWorkspaceId));
        for (String workspaceId : collect.keySet()) {
            //获取工作空间的所有用户
            UserRoleExample userRoleExample = new UserRoleExample();
            // Servers in the workspace id "root" go to users holding the admin role with a null
            // source id; any other workspace goes to each user with a role record whose source id
            // is that workspace.
            if (!"root".equals(workspaceId)) {
                userRoleExample.createCriteria().andSourceIdEqualTo(workspaceId);
            } else {
                userRoleExample.createCriteria().andSourceIdIsNull().andRoleIdEqualTo(RoleConstants.Id.ADMIN.name());
            }
            List<UserRole> userRoles = userRoleMapper.selectByExample(userRoleExample);

            if (CollectionUtils.isNotEmpty(userRoles)) {
                UserExample userExample = new UserExample();
                // A user with several roles in the workspace appears more than once in this id
                // list, but the IN query still matches each user row once.
                userExample.createCriteria().andIdIn(userRoles.stream().map(UserRole::getUserId).collect(Collectors.toList()));
                List<User> users = userMapper.selectByExample(userExample);
                if (CollectionUtils.isNotEmpty(users)) {
                    if (NotificationOption.PreExpired.equals(option)) {
                        // Members without an email are filtered out before sending, which also
                        // leaves them without the announcement.
                        sendPreExpiredEmailForWorkspace(users.stream().filter(user -> StringUtils.isNotEmpty(user.getEmail())).collect(Collectors.toList()), collect.get(workspaceId));
                    }
                    if (NotificationOption.Stopped.equals(option)) {
                        sendExpiredEmailForWorkspace(users.stream().filter(user -> StringUtils.isNotEmpty(user.getEmail())).collect(Collectors.toList()), collect.get(workspaceId));
                    }
                }
            }
        }
    }

    private void sendPreExpiredEmailForOthers(List<User> users, List<VmCloudServerDTO> vmCloudServerDTOS) {
        String title = "虚拟机到期通知";
        Map<String, Object> variables = new HashMap<>();
        variables.put("servers", vmCloudServerDTOS);
        variables.put("size", vmCloudServerDTOS.size());

        sendEmail(EMAIL_TEMPLATE, title, users, variables);
    }

    private void sendPreExpiredEmailForWorkspace(List<User> users, List<VmCloudServerDTO> vmCloudServerDTOS) {
        String title = "虚拟机到期通知";
        Map<String, Object> variables = new HashMap<>();
        variables.put("servers", vmCloudServerDTOS);
        variables.put("size", vmCloudServerDTOS.size());
        // groupingBy never builds an empty group, so get(0) always has an element; all servers in
        // the group share one workspace id, and the first server's name, or an empty string if it
        // is null, labels the mail.
        variables.put("workspaceName", Optional.ofNullable(vmCloudServerDTOS.get(0).getWorkspaceName()).orElse(""));

        sendEmail(WORKSPACE_EMAIL_TEMPLATE, title, users, variables);
    }

    private void sendExpiredEmailForOthers(List<User> users, List<VmCloudServerDTO> vmCloudServerDTOS) {
        String title = "虚拟机已到期通知";
        Map<String, Object> variables = new HashMap<>();
        variables.put("servers", vmCloudServerDTOS);
        variables.put("size", vmCloudServerDTOS.size());

        sendEmail(STOPPED_EMAIL_TEMPLATE, title, users, variables);
    }

    private void sendExpiredEmailForWorkspace(List<User> users, List<VmCloudServerDTO> vmCloudServerDTOS) {
        String title = "虚拟机已到期通知";
        Map<String, Object> variables = new HashMap<>();
        variables.put("servers", vmCloudServerDTOS);
        variables.put("size", vmCloudServerDTOS.size());
        // As in the pre-expiry workspace mail, the first server's workspace name, or an empty
        // string, labels the stopped notice.
        variables.put("workspaceName", Optional.ofNullable(vmCloudServerDTOS.get(0).getWorkspaceName()).orElse(""));


        sendEmail(STOPPED_WORKSPACE_EMAIL_TEMPLATE, title, users, variables);
    }

    private void sendEmail(String template, String title, List<User> users, Map<String, Object> variables) {
        // Any failure in rendering, announcing or mailing is logged and swallowed, so the caller
        // moves on to the next recipient group and the class-level rollbackFor is not triggered.
        // An exception partway through the address loop leaves the remaining addresses of this
        // call unsent.
        try {
            Context context = new Context();
            context.setVariables(variables);

            // Rendered once and reused for the announcement and every mail, so all recipients of
            // one call see the same content.
            String content = templateEngine.process(template, context);

            // Only users with an id get an in-app announcement; the address-only users built from
            // the extra list drop out here.
            List<String> receiverIds = users.stream().filter(user -> StringUtils.isNotEmpty(user.getId())).map(User::getId).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(receiverIds)) {
                sendAnnouncement(title, content, receiverIds);
            }

            List<String> receiverEmails = users.stream().filter(user -> StringUtils.isNotEmpty(user.getEmail())).map(User::getEmail).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(receiverEmails)) {
                LogUtil.debug(title + "：" + StringUtils.join(receiverEmails, ","));
                // Each mail goes to a single address, and trim removes surrounding spaces from
                // configured addresses.
                for (String email : receiverEmails) {
                    mailService.sendHtmlEmail(title, content, new String[]{email.trim()});
                }
            }
        } catch (Exception e) {
            LogUtil.error("发送邮件失败", e);
        }
    }

    private void sendAnnouncement(String subject, String content, List<String> receivers) {
        Notification notification = new Notification();
        notification.setTitle(subject);
        notification.setContent(content);
        // Stored as an announcement-type notification, and notificationService.add receives the
        // user ids to deliver it to.
        notification.setType(NotificationConstants.Type.ANNOUNCEMENT.name());

        notificationService.add(notification, receivers);
    }

    /**
     * 关闭过期虚拟机
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void shutdownServer() {
        // NOT_SUPPORTED keeps this method outside the class-level transaction, so no single
        // transaction spans the loop of stops and the notifications.
        List<VmCloudServerDTO> expiredServers = cloudServerService.getExpiredServer();
        if (CollectionUtils.isEmpty(expiredServers)) {
            return;
        }

        ExpirePolicyRequest expirePolicy = systemParameterService.getExpirePolicy();

        ExpirePolicyRequest.ExpireOperation expireOperation = expirePolicy.getExpireOperation();

        // Servers are stopped only when the policy operation is stop; for any other operation the
        // stop step is skipped, but the Stopped notification below is still sent.
        if (ExpirePolicyRequest.ExpireOperation.stop.equals(expireOperation)) {
            expiredServers.forEach(server -> {
                try {
                    cloudServerService.stopExpiredInstance(server.getId());
                } catch (Exception e) {
                    LogUtil.error("关闭虚拟机[" + server.getInstanceName() + "]失败：", e);
                }
            });
        }

        // Reports all expired servers, including any whose stop failed, and ignores the notice-day
        // list, which only governs the pre-expiry path.
        sendNotificationInternal(expiredServers, expirePolicy, NotificationOption.Stopped);
    }
}
