package com.allezo.alioss;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

/**
 * 断点续传上传的进度与结果回调
 */
public interface OssListener extends OSSProgressCallback<ResumableUploadRequest>,
        OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> {
}
