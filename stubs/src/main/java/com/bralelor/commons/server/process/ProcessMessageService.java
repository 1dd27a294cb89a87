package com.bralelor.commons.server.process;

import com.bralelor.commons.server.constants.ProcessConstants;
import com.bralelor.commons.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Plain stand-in for the platform's workflow engine (com.bralelor.commons): the messages a business sends about
 * its process (done, failed), kept in memory and logged.
 */
@Service
public class ProcessMessageService {
    private final List<Message> sent = Collections.synchronizedList(new ArrayList<>());

    public void sendProcessMessage(String businessKey, ProcessConstants.MessageOperation operation, Map<String, Object> params) {
        sent.add(new Message(businessKey, operation, params));
        LogUtil.info("process stand-in: " + operation + " for " + businessKey + " " + params.keySet());
    }

    public List<Message> getSent() {
        return sent;
    }

    public record Message(String businessKey, ProcessConstants.MessageOperation operation, Map<String, Object> params) {
    }
}
