/*
 * Uploads a local file to an OSS bucket as a resumable, checksum-checked upload, reporting
 * progress, success and failure to one listener. Each public overload builds a new client from its
 * own credential source, then both share one blocking upload path, so a call runs on the caller's
 * thread until the upload ends.
 */
package com.allezo.alioss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;

import java.io.File;

public class OssEntry {


    /**
     * 使用STS临时凭证断点续传上传文件
     */
    public static void uploadFile(Context ctx, String accessKeyId, String accessKeySecret, String securityToken, String bucketName, String fileName, String localPath, String recordDirectory,
                                  String endPoint, OssListener ossListener) {

        // The STS key, secret and token are fixed here and are not refreshed by this code.
        OSSClient oss = createOSSClient(ctx, endPoint, new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken));
        resumableUpload(oss, bucketName, fileName, localPath, recordDirectory, ossListener);
    }

    /**
     * 通过鉴权服务器地址获取凭证，断点续传上传文件
     */
    public static void uploadFile(Context ctx, String authServerUrl, String bucketName, String fileName, String localPath, String recordDirectory,
                                  String endPoint, OssListener ossListener) {
        // The provider fetches credentials from the auth server URL instead of taking them as
        // arguments.
        OSSClient oss = createOSSClient(ctx, endPoint, new OSSAuthCredentialsProvider(authServerUrl));
        resumableUpload(oss, bucketName, fileName, localPath, recordDirectory, ossListener);
    }


    /**
     * Example: the connection and socket timeouts are each 15 * 1000 = 15000 ms.
     */
    private static OSSClient createOSSClient(Context context, String endPoint, OSSCredentialProvider credentialProvider) {
        ClientConfiguration conf = new ClientConfiguration();
        // 连接超时15秒
        conf.setConnectionTimeout(15 * 1000);
        // socket超时15秒
        conf.setSocketTimeout(15 * 1000);
        // 最大并发请求数5个
        conf.setMaxConcurrentRequest(5);
        // 失败后最大重试次数2次
        conf.setMaxErrorRetry(2);
        return new OSSClient(context, endPoint, credentialProvider, conf);
    }


    private static void resumableUpload(OSSClient oss, String bucketName, String fileName, String localPath, String recordDirectory, OssListener ossListener) {
        // The record directory holds the SDK's progress record, which lets a later call for the
        // same file resume rather than restart.
        File recordDir = new File(recordDirectory);
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }
        ResumableUploadRequest request = new ResumableUploadRequest(bucketName, fileName, localPath, recordDirectory);
        // Uploaded parts are kept when the upload is cancelled, so a retry can resume them.
        request.setDeleteUploadOnCancelling(false);
        request.setCRC64(OSSRequest.CRC64Config.YES);

        // The listener also receives progress updates during the upload.
        request.setProgressCallback(ossListener);
        try {
            // Blocks until the upload finishes or throws.
            ossListener.onSuccess(request, oss.resumableUpload(request));
        } catch (ClientException e) {
            // Exactly one of the two exception arguments is non-null: client-side errors go here,
            // server errors go in the branch below.
            ossListener.onFailure(request, e, null);
        } catch (ServiceException e) {
            ossListener.onFailure(request, null, e);
        }
    }


}
