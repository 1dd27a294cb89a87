package com.bralelor.commons.server.service;

import com.bralelor.commons.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/** Plain stand-in for the platform's mail server (com.bralelor.commons): keeps every mail it is given in memory and logs it. */
@Service
public class MailService {
    private final List<Mail> sent = Collections.synchronizedList(new ArrayList<>());

    public void sendHtmlEmail(String subject, String html, String[] to) {
        sent.add(new Mail(subject, html, Arrays.asList(to)));
        LogUtil.info("mail stand-in: \"" + subject + "\" to " + String.join(",", to));
    }

    public List<Mail> getSent() {
        return sent;
    }

    public record Mail(String subject, String html, List<String> to) {
    }
}
