/*
 * Sends a shutdown notice e-mail when the "mail" hook type runs. execute builds an SMTP account
 * from MailProperties and splits the recipient list. It composes a subject naming this instance's
 * id, name, IP and port, and writes the body into a temporary log file under /tmp/stack/. It then
 * mails the body with that file attached and deletes the file. A missing mail setting or a blank
 * recipient list ends the call before any file is written.
 */
package com.lc.ibps.cloud.shutdown.runtime.spi.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.mail.MailAccount;
import cn.hutool.extra.mail.MailUtil;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.MailProperties;
import com.lc.ibps.cloud.shutdown.runtime.spi.HookService;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mail实现方式
 */
public class MailHookService implements HookService {
    private final static Logger logger = LoggerFactory.getLogger(MailHookService.class);
    /**
     * type() returns this identifier, which selects this implementation.
     */
    private static final String TYPE = "mail";

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public void execute(ApplicationConfig appConfig, MailProperties hookMailProperties) {
        if (BeanUtils.isEmpty(hookMailProperties)) {
            logger.warn("mail setting is null.");
            return;
        }

        MailAccount mailAccount = new MailAccount();
        mailAccount.setHost(hookMailProperties.getHost());
        mailAccount.setPort(hookMailProperties.getPort());
        mailAccount.setFrom(hookMailProperties.getMailAddress());
        mailAccount.setUser(hookMailProperties.getUsername());
        mailAccount.setPass(hookMailProperties.getPassword());

        String hookNotifyTos = hookMailProperties.getNotifyTo();
        // Checked before splitting, so splitAddress never sees a blank value here and its null
        // result cannot reach the loop below.
        if (StrUtil.isBlank(hookNotifyTos)) {
            return;
        }
        List<String> hookNotifyToList = splitAddress(hookNotifyTos);

        for (String hookNotifyTo : hookNotifyToList) {
            if (logger.isDebugEnabled()) {
                logger.debug("Hook notify to email {}!", hookNotifyTo);
            }
        }

        StringBuilder subject = new StringBuilder();
        subject.append("IBPS服务【").append(appConfig.getId()).append(":").append(appConfig.getName())
                .append(":").append(appConfig.getIpAddress()).append(":").append(appConfig.getPort()).append("】已下线！！！");

        StringBuilder content = new StringBuilder();
        content.append(subject).append("\t\n")
                .append("下线时间：").append(DateUtil.now()).append("\t\n")
                .append("请及时处理！").append(DateUtil.now()).append("\t\n");


        // The directory is created before the temp file, so a missing directory does not make file
        // creation fail.
        File stackFileDir = new File("/tmp/stack/");
        FileUtil.mkdir(stackFileDir);

        File stackFile = FileUtil.createTempFile("ibps-v3-", ".log", stackFileDir, true);
        FileUtil.writeString(content.toString(), stackFile, "UTF-8");

        try {
            // A send failure is logged at warn with its message only and is not rethrown, so the
            // deletion below runs whether or not the mail went out.
            MailUtil.send(mailAccount, hookNotifyToList, subject.toString(), content.toString(), false, stackFile);
        } catch (Exception warn) {
            logger.warn("{}", warn.getMessage());
        }
        FileUtil.del(stackFile);
    }


    /**
     * A comma takes precedence over a semicolon as separator, and parts are trimmed; "a ; b" gives
     * ["a", "b"], and a value with neither separator becomes a one-element list.
     */
    private List<String> splitAddress(String addresses) {
        if (StrUtil.isBlank(addresses)) {
            return null;
        }

        List<String> result;
        if (StrUtil.contains(addresses, ',')) {
            result = StrUtil.splitTrim(addresses, ',');
        } else if (StrUtil.contains(addresses, ';')) {
            result = StrUtil.splitTrim(addresses, ';');
        } else {
            result = CollUtil.newArrayList(addresses);
        }
        return result;
    }
}
