/*
 * Turns an upload failure thrown by the web layer into an APIResult with state 500 and a readable
 * cause. createExceptionResult tests the throwable and its direct cause against four patterns in a
 * fixed order. The patterns are Spring's MaxUploadSizeExceededException, any Spring
 * MultipartException, the text "Connection terminated as request was larger than" and the text
 * "Multipart Mime part file exceeds max filesize". Each match has a parse method that extracts the
 * exception or message, and a create method that maps it to a message naming the limit from
 * MultipartProperties.
 */
package com.lc.ibps.cloud.util;

import cn.hutool.core.util.StrUtil;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;

public class MultipartUtil {

    /**
     * 创建异常的响应信息
     */
    public static APIResult<Object> createExceptionResult(MultipartProperties multipartProperties, Throwable throwable) {
        // This test must come first: in Spring, MaxUploadSizeExceededException is a subclass of
        // MultipartException, so the next test would otherwise claim it.
        if (isWebMultipartException(throwable)) {
            return createWebMultipartExceptionResult(multipartProperties, parseWebMultipartException(throwable));
        }
        if (isUndertowMultipartException(throwable)) {
            return createUndertowMultipartExceptionResult(multipartProperties, parseUndertowMultipartException(throwable));
        }
        if (isUndertowMultipartExceptionMessage(throwable)) {
            return createUndertowMultipartExceptionResult(multipartProperties, parseUndertowMultipartExceptionMessage(throwable));
        }
        // Reached only when neither the throwable nor its cause is a MultipartException and
        // neither message holds the Undertow text.
        if (isJettyMultipartExceptionMessage(throwable)) {
            return createJettyMultipartExceptionResult(multipartProperties, parseJettyMultipartExceptionMessage(throwable));
        }
        // None of the four patterns matched; callers get null instead of a result and must fall
        // back to their own handling.
        return null;

    }

    /**
     * 创建Jetty异常结果
     */
    private static APIResult<Object> createJettyMultipartExceptionResult(MultipartProperties multipartProperties, String exMessage) {
        APIResult<Object> result = new APIResult<>();
        result.setState(500);

        StringBuilder errBuilder = new StringBuilder();
        // The longer phrase is tested first; other text containing only "max filesize" reports the
        // total request limit, and any other text becomes the cause verbatim.
        if (exMessage.contains("Multipart Mime part file exceeds max filesize")) { // 单个文件超出规定值
            String maxFileSize = multipartProperties.getMaxFileSize();
            // The placeholder receives the limit as configured; a configured "10MB" gives the
            // message ending in "不得超过10MB]".
            String message = "上传文件过大[单文件大小不得超过%s]";
            errBuilder.append(String.format(message, maxFileSize));
        } else if (exMessage.contains("max filesize")) { // 总文件超出规定值
            String maxRequestSize = multipartProperties.getMaxRequestSize();
            String message = "上传文件过大[总上传文件大小不得超过%s]";
            errBuilder.append(String.format(message, maxRequestSize));
        } else {
            errBuilder.append(exMessage);
        }

        // Only the cause carries the explanation; no data is set on the result.
        result.setCause(errBuilder.toString());
        return result;
    }

    /**
     * 创建UnderTow异常结果
     */
    private static APIResult<Object> createUndertowMultipartExceptionResult(MultipartProperties multipartProperties, String exMessage) {
        APIResult<Object> result = new APIResult<>();
        result.setState(500);

        StringBuilder errBuilder = new StringBuilder();
        // Same two-step split as the Jetty mapper: the full phrase reports the per-file limit,
        // other text containing "as request was larger than" reports the total request limit, and
        // anything else is passed through.
        if (exMessage.contains("Connection terminated as request was larger than")) { // 单个文件超出规定值
            String maxFileSize = multipartProperties.getMaxFileSize();
            String message = "上传文件过大[单文件大小不得超过%s]";
            errBuilder.append(String.format(message, maxFileSize));
        } else if (exMessage.contains("as request was larger than")) { // 总文件超出规定值
            String maxRequestSize = multipartProperties.getMaxRequestSize();
            String message = "上传文件过大[总上传文件大小不得超过%s]";
            errBuilder.append(String.format(message, maxRequestSize));
        } else {
            errBuilder.append(exMessage);
        }

        result.setCause(errBuilder.toString());
        return result;
    }

    /**
     * 创建UnderTow异常结果
     */
    private static APIResult<Object> createUndertowMultipartExceptionResult(MultipartProperties multipartProperties, MultipartException ex) {
        APIResult<Object> result = new APIResult<>();
        result.setState(500);

        StringBuilder errBuilder = new StringBuilder();
        // Matches against the text returned by ExceptionUtil.analysisCause instead of the
        // exception's own message, then applies the same phrase checks as the String overload.
        String error = ExceptionUtil.analysisCause(ex);
        if (error.contains("Connection terminated as request was larger than")) { // 单个文件超出规定值
            String maxFileSize = multipartProperties.getMaxFileSize();
            String message = "上传文件过大[单文件大小不得超过%s]";
            errBuilder.append(String.format(message, maxFileSize));
        } else if (error.contains("as request was larger than")) { // 总文件超出规定值
            String maxRequestSize = multipartProperties.getMaxRequestSize();
            String message = "上传文件过大[总上传文件大小不得超过%s]";
            errBuilder.append(String.format(message, maxRequestSize));
        } else {
            errBuilder.append(error);
        }

        result.setCause(errBuilder.toString());
        return result;
    }

    /**
     * 创建Servlet异常结果
     */
    public static APIResult<Object> createWebMultipartExceptionResult(MultipartProperties multipartProperties, MaxUploadSizeExceededException ex) {
        APIResult<Object> result = new APIResult<>();
        result.setState(500);

        StringBuilder errBuilder = new StringBuilder();
        // The message always names the per-file limit from multipartProperties; nothing is read
        // from the exception itself.
        String message = "上传文件过大[单文件大小不得超过%s]";
        String maxFileSize = multipartProperties.getMaxFileSize();
        errBuilder.append(String.format(message, maxFileSize));

        result.setCause(errBuilder.toString());
        return result;
    }

    /**
     * 是否Servlet文件过大异常
     */

    private static boolean isWebMultipartException(Throwable throwable) {
        // Looks only at the throwable and its direct cause, not further down the chain; the casts
        // in parseWebMultipartException depend on this same BeanUtils.isInherit test.
        return BeanUtils.isInherit(throwable.getClass(), MaxUploadSizeExceededException.class) || (throwable.getCause() != null && BeanUtils.isInherit(throwable.getCause().getClass(), MaxUploadSizeExceededException.class));
    }

    /**
     * 解析Servlet文件过大异常
     */
    private static MaxUploadSizeExceededException parseWebMultipartException(Throwable throwable) {
        // The throwable itself is preferred over its cause; null comes back only when neither
        // matches, which cannot happen once isWebMultipartException has returned true.
        if (BeanUtils.isInherit(throwable.getClass(), MaxUploadSizeExceededException.class)) {
            return (MaxUploadSizeExceededException) throwable;
        } else if (throwable.getCause() != null && BeanUtils.isInherit(throwable.getCause().getClass(), MaxUploadSizeExceededException.class)) {
            return (MaxUploadSizeExceededException) throwable.getCause();
        }
        return null;
    }

    /**
     * 是否Undertow文件过大异常
     */

    private static boolean isUndertowMultipartException(Throwable throwable) {
        // The same one-level check, applied to Spring's MultipartException.
        return BeanUtils.isInherit(throwable.getClass(), MultipartException.class) || (throwable.getCause() != null && BeanUtils.isInherit(throwable.getCause().getClass(), MultipartException.class));
    }

    /**
     * 解析Undertow文件过大异常
     */
    private static MultipartException parseUndertowMultipartException(Throwable throwable) {
        // Called only after isUndertowMultipartException succeeded, so one of the two casts
        // applies and the throwable is preferred over its cause.
        if (BeanUtils.isInherit(throwable.getClass(), MultipartException.class)) {
            return (MultipartException) throwable;
        } else if (throwable.getCause() != null && BeanUtils.isInherit(throwable.getCause().getClass(), MultipartException.class)) {
            return (MultipartException) throwable.getCause();
        }
        return null;
    }

    /**
     * 是否Undertow文件过大异常
     */

    private static boolean isUndertowMultipartExceptionMessage(Throwable throwable) {
        // Messages are matched null-safely, so a throwable or cause without a message does not
        // match. Because the first test repeats isUndertowMultipartException, this branch is
        // only reached through the message text.
        return isUndertowMultipartException(throwable) || StrUtil.contains(throwable.getMessage(), "Connection terminated as request was larger than") || (throwable.getCause() != null && StrUtil.contains(throwable.getCause().getMessage(), "Connection terminated as request was larger than"));
    }

    /**
     * 解析Undertow文件过大异常信息
     */
    private static String parseUndertowMultipartExceptionMessage(Throwable throwable) {
        // The class checks run before the text checks, in the same order as
        // isUndertowMultipartExceptionMessage; for a match found only by text, the message holding
        // the phrase is returned, taking the throwable's before its cause's.
        if (BeanUtils.isInherit(throwable.getClass(), MultipartException.class)) {
            return throwable.getMessage();
        } else if (throwable.getCause() != null && BeanUtils.isInherit(throwable.getCause().getClass(), MultipartException.class)) {
            return throwable.getCause().getMessage();
        } else if (StrUtil.contains(throwable.getMessage(), "Connection terminated as request was larger than")) {
            return throwable.getMessage();
        } else if (throwable.getCause() != null && StrUtil.contains(throwable.getCause().getMessage(), "Connection terminated as request was larger than")) {
            return throwable.getCause().getMessage();
        }
        return null;
    }

    /**
     * 是否Jetty文件过大异常
     */

    private static boolean isJettyMultipartExceptionMessage(Throwable throwable) {
        // Like the Undertow message check, a missing message on the throwable or its cause does
        // not match.
        return StrUtil.contains(throwable.getMessage(), "Multipart Mime part file exceeds max filesize") || (throwable.getCause() != null && StrUtil.contains(throwable.getCause().getMessage(), "Multipart Mime part file exceeds max filesize"));
    }

    /**
     * 解析Jetty文件过大异常信息
     */
    private static String parseJettyMultipartExceptionMessage(Throwable throwable) {
        // Returns whichever message carries the Jetty phrase, the throwable's own before its
        // cause's, so createJettyMultipartExceptionResult receives text containing it when called
        // from createExceptionResult.
        if (StrUtil.contains(throwable.getMessage(), "Multipart Mime part file exceeds max filesize")) {
            return throwable.getMessage();
        } else if (throwable.getCause() != null && StrUtil.contains(throwable.getCause().getMessage(), "Multipart Mime part file exceeds max filesize")) {
            return throwable.getCause().getMessage();
        }
        return null;
    }

}
