/*
 * Turns each server action into a path under BASE_URL and a list of form fields, and hands both to
 * OkHttpUtil with the caller's ResultCallback. Replies reach only that callback, since nothing is
 * returned or kept here. Every method builds its fields through params, which puts the cached user
 * id first as sid. Plain actions go through post, file uploads through upload, and the four
 * identity checks call OkHttpUtil's header variants directly with APP_CODE. The class holds no
 * state of its own.
 */
package com.welteza.tezhicar.okhttp;

import com.welteza.tezhicar.util.SharePreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every call to the app's server. Each request carries the cached user id as "sid"; null values
 * are left out, since a form body cannot hold them.
 */
public class HttpRequestManager {
    /** The server's base URL, the one setting for where the server is. */
    public static final String BASE_URL = "https://127.0.0.1:18089/index.php/api/";
    /** Sent as "Authorization: APPCODE ..." to the identity services. */
    private static final String APP_CODE = "YOUR_APPCODE";

    /**
     * keyValues alternates key and value, so each even index is a key with its value right after
     * it. With a cached id u1, params("phone", "p", "imgcode", null) gives sid=u1 and phone=p,
     * because a null value drops its key as well. With no cached id and no arguments, the list is
     * empty.
     */
    private static List<RequestParams> params(String... keyValues) {
        List<RequestParams> list = new ArrayList<>();
        // Read on every call, so a newly cached or cleared id applies to the next request.
        String sid = SharePreferenceManager.INSTANCE.getCachedUserid();
        if (sid != null) {
            list.add(new RequestParams("sid", sid));
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                list.add(new RequestParams(keyValues[i], keyValues[i + 1]));
            }
        }
        return list;
    }

    private static void post(String path, ResultCallback callback, String... keyValues) {
        // path is appended as is, so each path starts without a slash and relies on BASE_URL
        // ending in one.
        OkHttpUtil.post(BASE_URL + path, params(keyValues), callback);
    }

    private static void upload(String path, File file, ResultCallback callback) {
        // Passes "file" along with the file to postFileAndForm, with sid as the only other field.
        OkHttpUtil.postFileAndForm(BASE_URL + path, "file", file, params(), callback);
    }

    // 账户
    public static void systemconfig(ResultCallback callback) {
        // Methods that pass no keys send sid alone, or no fields at all when no user id is cached.
        post("common/systemconfig", callback);
    }

    public static void sendcode(String phone, String imgcode, ResultCallback callback) {
        // With imgcode null, only phone goes out besides sid.
        post("common/sendcode", callback, "phone", phone, "imgcode", imgcode);
    }

    public static void login(String phone, String code, ResultCallback callback) {
        // An id still cached from an earlier login is sent as sid here too.
        post("user/login", callback, "phone", phone, "code", code);
    }

    public static void userInfo(ResultCallback callback) {
        post("user/userInfo", callback);
    }

    public static void checkPhone(String phone, String authcode, String type, ResultCallback callback) {
        post("user/checkPhone", callback, "phone", phone, "authcode", authcode, "type", type);
    }

    public static void saveUserAvatar(File file, ResultCallback callback) {
        // Same upload as uploadImg, only to a different path.
        upload("user/saveUserAvatar", file, callback);
    }

    public static void saveUser(String nickname, String mailbox, String img, ResultCallback callback) {
        // Any of the three values passed as null is left out of the form.
        post("user/saveUser", callback, "nickname", nickname, "mailbox", mailbox, "img", img);
    }

    public static void uploadImg(File file, ResultCallback callback) {
        upload("common/uploadImg", file, callback);
    }

    // 身份与驾照识别、核验
    public static void idCardImgIdentify(String image, ResultCallback callback) {
        // Still carries sid, since the fields come from params like every other call; APP_CODE is
        // the extra last argument.
        OkHttpUtil.post_header(BASE_URL + "identify/idcardocr", params("image", image), callback, APP_CODE);
    }

    public static void idCardIdentify(String name, String number, ResultCallback callback) {
        // Goes through get_header, as does driverIdentify; this method takes name before number.
        OkHttpUtil.get_header(BASE_URL + "identify/idcard", params("name", name, "idcard", number), callback, APP_CODE);
    }

    public static void realName(String name, String number, String front, String back, ResultCallback callback) {
        // The arguments go out under different keys: name as truename and number as identityCard.
        post("user/realName", callback, "truename", name, "identityCard", number, "front", front, "back", back);
    }

    public static void driverImgIdentify(String image, ResultCallback callback) {
        OkHttpUtil.post_header(BASE_URL + "identify/driverocr", params("image", image), callback, APP_CODE);
    }

    public static void driverIdentify(String number, String name, ResultCallback callback) {
        // Takes number before name, the reverse of idCardIdentify, matching the key order in the
        // form.
        OkHttpUtil.get_header(BASE_URL + "identify/driver", params("number", number, "name", name), callback, APP_CODE);
    }

    public static void approve(String issuccess, String front, String back, ResultCallback callback) {
        post("user/approve", callback, "issuccess", issuccess, "front", front, "back", back);
    }

    // 版本、活动、消息
    public static void version(ResultCallback callback) {
        post("common/version", callback);
    }

    public static void activity(String type, ResultCallback callback) {
        post("common/activity", callback, "type", type);
    }

    public static void message(ResultCallback callback) {
        post("user/message", callback);
    }

    public static void messageInfo(String id, ResultCallback callback) {
        post("user/messageInfo", callback, "id", id);
    }

    // 车辆与订单
    public static void getCarType(ResultCallback callback) {
        post("car/getCarType", callback);
    }

    public static void car(String type, String lat, String lng, ResultCallback callback) {
        // lat and lng are passed as strings; one left null is dropped like any other value.
        post("car/car", callback, "type", type, "lat", lat, "lng", lng);
    }

    public static void reserveCar(ResultCallback callback) {
        post("car/reserveCar", callback);
    }

    public static void confirmationCar(String carId, ResultCallback callback) {
        post("car/confirmationCar", callback, "carId", carId);
    }

    public static void useCar(String carId, String planId, String maintenancefee, ResultCallback callback) {
        post("car/useCar", callback, "carId", carId, "planId", planId, "maintenancefee", maintenancefee);
    }

    public static void cancelReserve(String carId, ResultCallback callback) {
        post("car/cancelReserve", callback, "carId", carId);
    }

    public static void takeCar(String carId, String chargeType, String lat, String lng, String maintenancefee, ResultCallback callback) {
        // Any of the five values that is null is left out, so fewer than five keys may be sent.
        post("car/takeCar", callback, "carId", carId, "chargeType", chargeType, "lat", lat, "lng", lng, "maintenancefee", maintenancefee);
    }

    public static void whistle(String carId, ResultCallback callback) {
        post("car/whistle", callback, "carId", carId);
    }

    public static void glint(String carId, ResultCallback callback) {
        post("car/glint", callback, "carId", carId);
    }

    public static void openTheDoor(String carId, ResultCallback callback) {
        post("car/openTheDoor", callback, "carId", carId);
    }

    public static void closeDoor(String carId, ResultCallback callback) {
        post("car/closeDoor", callback, "carId", carId);
    }

    public static void branch(String carId, ResultCallback callback) {
        post("car/branch", callback, "carId", carId);
    }

    public static void giveBackCar(String carId, String lat, String lng, ResultCallback callback) {
        post("car/giveBackCar", callback, "carId", carId, "lat", lat, "lng", lng);
    }

    public static void overOrder(ResultCallback callback) {
        post("car/overOrder", callback);
    }

    public static void closeRoute(String couponId, ResultCallback callback) {
        // Sends only the coupon id, with no car id.
        post("car/closeRoute", callback, "couponId", couponId);
    }

    public static void closeLock(String carId, String position, String lockNo, ResultCallback callback) {
        post("car/closeLock", callback, "carId", carId, "position", position, "lockNo", lockNo);
    }

    // 支付
    public static void pay(String money, String paytype, String type, String maintenancefee, String couponId, ResultCallback callback) {
        // The three pay overloads all post to pay/pay. Since every argument is a String, Java
        // tells them apart by count alone: 5, 6 or 9 values before the callback.
        post("pay/pay", callback, "money", money, "paytype", paytype, "type", type, "maintenancefee", maintenancefee, "couponId", couponId);
    }

    public static void pay(String money, String paytype, String type, String maintenancefee, String couponId, String topupactivityid, ResultCallback callback) {
        // Same fields as the five-value form, plus topupactivityid at the end.
        post("pay/pay", callback, "money", money, "paytype", paytype, "type", type, "maintenancefee", maintenancefee, "couponId", couponId,
                "topupactivityid", topupactivityid);
    }

    public static void pay(String money, String paytype, String type, String topupactivityid, String chargeType, String carId, String timetype,
                           String maintenancefee, String couponId, ResultCallback callback) {
        // Here topupactivityid is the fourth value, and maintenancefee and couponId come eighth
        // and ninth, unlike in the shorter forms.
        post("pay/pay", callback, "money", money, "paytype", paytype, "type", type, "topupactivityid", topupactivityid, "chargeType", chargeType,
                "carId", carId, "timetype", timetype, "maintenancefee", maintenancefee, "couponId", couponId);
    }

    public static void balancePayMent(String money, String type, String maintenancefee, String couponId, ResultCallback callback) {
        // type is the second value here but the last in the seven-value overload below.
        post("pay/balancePayMent", callback, "money", money, "type", type, "maintenancefee", maintenancefee, "couponId", couponId);
    }

    public static void balancePayMent(String money, String maintenancefee, String couponId, String chargeType, String carId, String timetype,
                                      String type, ResultCallback callback) {
        // maintenancefee and couponId follow money directly here, while the five-value form puts
        // type between them.
        post("pay/balancePayMent", callback, "money", money, "maintenancefee", maintenancefee, "couponId", couponId, "chargeType", chargeType,
                "carId", carId, "timetype", timetype, "type", type);
    }

    // 钱包、优惠券、信用分
    public static void myWallet(ResultCallback callback) {
        post("user/myWallet", callback);
    }

    public static void retreatDeposit(ResultCallback callback) {
        post("user/retreatDeposit", callback);
    }

    public static void walletLog(ResultCallback callback) {
        post("user/walletLog", callback);
    }

    public static void myCoupons(ResultCallback callback) {
        post("user/myCoupons", callback);
    }

    public static void getIntegral(ResultCallback callback) {
        post("user/getIntegral", callback);
    }

    public static void integralList(ResultCallback callback) {
        post("user/integralList", callback);
    }

    public static void integraNegativelList(ResultCallback callback) {
        // The path is spelled integraNegativelList, the same as the method name.
        post("user/integraNegativelList", callback);
    }

    // 行程、违章、上报
    public static void getMyRoute(ResultCallback callback) {
        post("user/getMyRoute", callback);
    }

    public static void routeInfo(String routeId, ResultCallback callback) {
        post("user/routeInfo", callback, "routeId", routeId);
    }

    public static void myIllegal(ResultCallback callback) {
        post("user/myIllegal", callback);
    }

    public static void illegalInfo(String id, ResultCallback callback) {
        post("user/illegalInfo", callback, "id", id);
    }

    public static void getIrregularities(ResultCallback callback) {
        post("common/getIrregularities", callback);
    }

    public static void carNumberTerritoriality(ResultCallback callback) {
        post("common/carNumberTerritoriality", callback);
    }

    public static void malfunctionType(ResultCallback callback) {
        post("common/malfunctionType", callback);
    }

    public static void malfunction(String type, String carnumfront, String carnumback, String desc, ResultCallback callback) {
        // The four report values go out as given; a null description is not sent.
        post("user/malfunction", callback, "type", type, "carnumfront", carnumfront, "carnumback", carnumback, "desc", desc);
    }

    public static void getArea(ResultCallback callback) {
        post("common/getArea", callback);
    }
}
