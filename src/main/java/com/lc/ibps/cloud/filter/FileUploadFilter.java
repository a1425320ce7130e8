/*
 * Rejects multipart requests whose declared body length is larger than the file.maxUploadSize
 * property, in bytes, by throwing a BaseException before the rest of the chain runs. All other
 * requests pass straight through. It is registered only when that property is set.
 */
package com.lc.ibps.cloud.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.EnvUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUploadFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(FileUploadFilter.class);
    /**
     * Property key for the byte limit; it is read on each multipart request rather than cached.
     */
    private String FILE_MAX_UPLOAD_SIZE = "file.maxUploadSize";


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if (logger.isDebugEnabled()) {
            logger.debug("fileUploadFilter initial.");
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;

        //上传文件
        if (httpServletRequest != null && ServletFileUpload.isMultipartContent(httpServletRequest)) {
            //请求体大小
            Long maxSize = EnvUtil.getProperty(FILE_MAX_UPLOAD_SIZE, Long.class);
            ServletRequestContext ctx = new ServletRequestContext(httpServletRequest);
            // The length comes from the request's declared content length; an unknown length is
            // reported as -1, which never exceeds the limit.
            long requestSize = ctx.getContentLength();
            if (requestSize > maxSize) {
                // The limit is shown in whole megabytes by integer division; for example, 10485760
                // bytes gives 10, and a limit under 1 MB shows as 0.
                throw new BaseException(StateEnum.ERROR_SYSTEM_MAXIMUM_FILE_SIZE.getCode(),
                        String.format(StateEnum.ERROR_SYSTEM_MAXIMUM_FILE_SIZE.getText(), maxSize / 1024 / 1024 ),
                        maxSize / 1024 / 1024);
            }
        }

        //执行下一步操作
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }
}
