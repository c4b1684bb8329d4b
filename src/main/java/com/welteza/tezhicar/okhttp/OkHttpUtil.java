/*
 * Sends HTTP calls through a single shared OkHttp client and hands each result to a
 * ResultCallback. Each helper has CommonRequest build the request, then enqueues it, so the call
 * returns at once and the response arrives later on an OkHttp thread. The client keeps a 10 MiB
 * disk cache. When the device is offline, the application interceptor makes requests read only
 * from that cache. When online, the network interceptor rewrites server responses so the cache
 * stores them with a one-second max-age.
 */
package com.welteza.tezhicar.okhttp;

import com.welteza.tezhicar.app.MyApp;
import com.welteza.tezhicar.util.LogUtil;
import com.welteza.tezhicar.util.NetUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtil {
    private static String TAG = "OkHttpUtil";

    private static final int TIME = 30;
    /**
     * Built during class initialisation, so MyApp.mContext must already be set before OkHttpUtil
     * is first used, because getCacheDir is called on it here. The cache limit is 1024*1024*10 =
     * 10,485,760 bytes. All helpers share this one client and its connection pool.
     */
    private static OkHttpClient okHttpClient=new OkHttpClient.Builder()
            .connectTimeout(TIME, TimeUnit.SECONDS)//设置连接超时时间
            .readTimeout(TIME,TimeUnit.SECONDS)//设置读取超时时间
            .writeTimeout(TIME,TimeUnit.SECONDS)//设置写入超时时间
            .cache(new Cache(new File(MyApp.mContext.getCacheDir(), "okhttpcache"), 1024 * 1024 * 10))
            .addInterceptor(new NoNetInterceptor())
            .addNetworkInterceptor(new NetInterceptor())
            .build();

    /**
     * Passing a null list leaves the URL exactly as given.
     */
    public static void get(String url, ResultCallback callback){
        get(url,null,callback);
    }

    public static void get(String url,List<RequestParams> list, ResultCallback callback){
        okHttpClient.newCall(CommonRequest.createGetRequest(url, list)).enqueue(callback);

    }

    public static void post(String url,List<RequestParams> list,ResultCallback callback){
        // The parameters are logged before the call is queued.
        LogUtil.showRequestParams(list);
        okHttpClient.newCall(CommonRequest.createPostRequest(url, list)).enqueue(callback);
    }
    /**
     * Sends the Authorization value as "APPCODE " followed by appCode, together with a
     * form-urlencoded Content-Type. These headers replace any others on the request builder.
     */
    public static void post_header(String url,List<RequestParams> list,ResultCallback callback,String appCode){
        Headers.Builder build = new Headers.Builder();
        //在这里直接传递一个值然后，通过build进行构建
        build.add("Authorization", "APPCODE "+appCode);
        build.add("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        okHttpClient.newCall(CommonRequest.createPostRequestHeader(url, list,build.build())).enqueue(callback);
    }
    public static void get_header(String url,List<RequestParams> list,ResultCallback callback,String appCode){
        Headers.Builder build = new Headers.Builder();
        //在这里直接传递一个值然后，通过build进行构建
        build.add("Authorization", "APPCODE "+appCode);
        okHttpClient.newCall(CommonRequest.createGetRequestHeader(url, list,build.build())).enqueue(callback);
    }
    /**
     * Builds the same request as get_header, with the same Authorization header and a plain GET.
     */
    public static void get_header_driverIdentify(String url,List<RequestParams> list,ResultCallback callback,String appCode){
        Headers.Builder build = new Headers.Builder();
        //在这里直接传递一个值然后，通过build进行构建
        build.add("Authorization", "APPCODE "+appCode);
        okHttpClient.newCall(CommonRequest.createGetRequestHeader(url, list,build.build())).enqueue(callback);
    }

    /**
     * All files go under the single form key; see CommonRequest's list-based
     * createMultiPostRequest.
     */
    public static void postFileAndForm(String url,String key,List<File> files, List<RequestParams> list, ResultCallback callback){

        okHttpClient.newCall(CommonRequest.createMultiPostRequest(url,key,files,list)).enqueue(callback);
    }

    public static void postJson(String url, String postJson, ResultCallback callback){

        okHttpClient.newCall(CommonRequest.createPostJsonRequest(url, postJson)).enqueue(callback);
    }

    public static void postFile(String url,File file,ResultCallback callback){
        okHttpClient.newCall(CommonRequest.createPostFileRequest(url,file)).enqueue(callback);
    }

    public static void postFileAndForm(String url, String key, File file,List<RequestParams> list, ResultCallback callback){
        okHttpClient.newCall(CommonRequest.createMultiPostRequest(url,key,file,list)).enqueue(callback);
    }

    //无网络时强制读取缓存
    static class NoNetInterceptor implements Interceptor {

        /**
         * As an application interceptor this runs once per call, before the cache is consulted.
         * Offline, FORCE_CACHE lets the request be answered only from the cache; when no entry is
         * cached, OkHttp returns a 504 response instead of using the network.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (!NetUtil.checkNet(MyApp.mContext)) {
                request = request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build();
                Response originalResponse = chain.proceed(request);
                // max-stale is 60 * 60 = 3600 seconds, and this header is set on the response
                // handed to the caller.
                return originalResponse.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60)
                        .removeHeader("Pragma")
                        .build();
            }
            return chain.proceed(request);
        }
    }

    //有网络时重写响应的缓存头
    static class NetInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (NetUtil.checkNet(MyApp.mContext)) {
                // In seconds, so a cached response is fresh for one second after it is stored.
                int maxAge = 1;
                Response originalResponse = chain.proceed(request);
                return originalResponse.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, max-age=" + maxAge)
                        .build();
            }
            return chain.proceed(request);
        }
    }
}
