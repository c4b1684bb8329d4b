/*
 * Builds OkHttp Request objects for the helper calls in OkHttpUtil: GET requests with parameters
 * appended to the URL, form-encoded POSTs, raw JSON or file bodies, and multipart forms mixing
 * text fields with one or more files. Each method starts a fresh Request.Builder, fills in URL and
 * body from the arguments, and returns the built request without sending it. The header variants
 * take a ready Headers object built by the caller. The methods hold no state, so they can be
 * called from any thread.
 */
package com.welteza.tezhicar.okhttp;

import java.io.File;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CommonRequest {

    private final static MediaType TYPE_JSON = MediaType
            .parse("application/json; charset=utf-8");//Json

    private final static MediaType TYPE_STREAM = MediaType
            .parse("application/octet-stream");//二进制流

    private final static MediaType TYPE_IMG = MediaType
            .parse("image/png");//PNG 图片


    public static Request createGetRequest(String url,
                                           List<RequestParams> list) {
        Request.Builder requestBuilder = new Request.Builder();
        StringBuffer sb = new StringBuffer(url);
        if (list != null) {
            sb.append("?");
            for (RequestParams param : list) {
                sb.append(param.key);
                sb.append("=");
                sb.append(param.value);
                sb.append("&");
            }
            url = sb.substring(0, sb.length() - 1);
        }
        requestBuilder.url(url);
        return requestBuilder.get().build();
    }

    /**
     * Builds the query string the same way as createGetRequest, then installs headers with
     * Request.Builder.headers, which replaces every header on the builder with the given set.
     */
    public static Request createGetRequestHeader(String url,
                                                 List<RequestParams> list, Headers headers) {
        Request.Builder requestBuilder = new Request.Builder();
        StringBuffer sb = new StringBuffer(url);
        if (list != null) {
            sb.append("?");
            for (RequestParams param : list) {
                sb.append(param.key);
                sb.append("=");
                sb.append(param.value);
                sb.append("&");
            }
            url = sb.substring(0, sb.length() - 1);
        }
        requestBuilder.url(url);
        return requestBuilder.headers(headers).get().build();
    }

    /**
     * A null or empty list still yields a POST, with an empty form-urlencoded body.
     */
    public static Request createPostRequest(String url,
                                            List<RequestParams> list) {
        Request.Builder requestBuilder = new Request.Builder();

        FormBody.Builder builder = new FormBody.Builder();

        if (list != null) {
            for (RequestParams param : list) {
                builder.add(param.key, param.value);
            }
        }

        RequestBody body = builder
                .build();

        requestBuilder.url(url);
        return requestBuilder.post(body).build();
    }

    /**
     * headers is applied after post, and Request.Builder.headers replaces the whole header set
     * with the one passed in.
     */
    public static Request createPostRequestHeader(String url,
                                                  List<RequestParams> list,
                                                  Headers headers) {
        Request.Builder requestBuilder = new Request.Builder();

        FormBody.Builder builder = new FormBody.Builder();

        if (list != null) {
            for (RequestParams param : list) {
                builder.add(param.key, param.value);
            }
        }

        RequestBody body = builder
                .build();

        requestBuilder.url(url);
        return requestBuilder.post(body).headers(headers).build();
    }

    /**
     * The JSON string is sent as given with the JSON media type, with no check that it parses.
     */
    public static Request createPostJsonRequest(String url,
                                                String postJson) {
        Request.Builder requestBuilder = new Request.Builder();

        RequestBody body = RequestBody.create(TYPE_JSON, postJson);
        requestBuilder.url(url);
        return requestBuilder.post(body).build();
    }
    /**
     * Sends the file's bytes as the whole request body under the octet-stream type, with no form
     * wrapping or file name.
     */
    public static Request createPostFileRequest(String url,
                                                File file) {
        Request.Builder requestBuilder = new Request.Builder();
        RequestBody body = RequestBody.create(TYPE_STREAM, file);
        requestBuilder.url(url);
        return requestBuilder.post(body).build();
    }

    /**
     * list must be non-null because it is iterated directly. Text fields are added first and the
     * file part last, and setType(FORM) makes the body multipart/form-data.
     */
    public static Request createMultiPostRequest(String url,
                                                 String key,
                                                 File file,
                                                 List<RequestParams> list) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        for (RequestParams param : list) {
            builder.addFormDataPart(param.key, param.value);//不是文件类型
        }
        builder.setType(MultipartBody.FORM)
               .addFormDataPart(key, file.getName(),
                       RequestBody.create(TYPE_STREAM, file));
        RequestBody body = builder.build();
        return new Request.Builder().url(url)
                                    .post(body)
                                    .build();
    }

    /**
     * Every file is added under the same form key, in list order, each as an octet-stream part
     * named after its file. files and list must both be non-null. An empty files list produces a
     * form with only the text fields.
     */
    public static Request createMultiPostRequest(String url,
                                                 String key,
                                                 List<File> files,
                                                 List<RequestParams> list) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        for (RequestParams param : list) {
            builder.addFormDataPart(param.key, param.value);//不是文件类型
        }
        MultipartBody.Builder fileBuilder = builder.setType(MultipartBody.FORM);
        if (files.size()>0) {
            for(int i=0;i<files.size();i++){
                fileBuilder.addFormDataPart(key, files.get(i).getName(),RequestBody.create(TYPE_STREAM, files.get(i)));
            }
        }

        RequestBody body = fileBuilder.build();
        return new Request.Builder().url(url).post(body).build();
    }
}
