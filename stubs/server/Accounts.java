// Part of the stand-in for the app's server: accounts, identity services, lists, messages, wallet, credit, history and reports.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import static server.Server.*;

final class Accounts {
    private Accounts() {
    }

    static void routes() {
        route("common/getcodeimg", r -> {
            String code = digits(4);
            captchas.put(r.get("phone"), code);
            return Png.code(code);
        });
        route("common/sendcode", Accounts::sendcode);
        route("user/login", Accounts::login);
        route("user/userInfo", Accounts::userInfo);
        route("user/checkPhone", Accounts::checkPhone);
        route("user/saveUserAvatar", r -> {
            JsonObject u = r.user();
            u.addProperty("avatar", r.store());
            return ok("上传成功", obj("imgUrl", s(u, "avatar")));
        });
        route("user/saveUser", Accounts::saveUser);
        route("common/uploadImg", r -> {
            r.user();
            return ok("上传成功", obj("imgUrl", r.store()));
        });
        // With a valid APPCODE header this stub never reads the uploaded image and always answers
        // code 1 with an empty name and number, whereas a real ID-card OCR service returns the
        // text it reads from the picture.
        route("identify/idcardocr", r -> service(r) != null ? service(r)
                : obj("code", 1, "msg", "", "result", obj("name", "", "code", "")));
        // Only the ID number's check digit and a non-empty name are tested here, so any
        // well-formed number passes with any name, whereas a real identity check matches the name
        // against the number.
        route("identify/idcard", r -> service(r) != null ? service(r) : idValid(r.get("idcard")) && !r.get("name").isEmpty()
                ? obj("code", "0", "reason", "认证通过") : obj("code", "1", "reason", "姓名与身份证号码不一致"));
        // The driving-licence OCR answer is fixed in the same way: code 1 with an empty licence
        // number, and no image is read.
        route("identify/driverocr", r -> service(r) != null ? service(r)
                : obj("code", 1, "msg", "", "result", obj("证号", obj("words", ""))));
        // As with the ID check, only the number's check digit and a non-empty name decide the
        // answer, and the name is never matched to the licence.
        route("identify/driver", r -> service(r) != null ? service(r) : idValid(r.get("number")) && !r.get("name").isEmpty()
                ? obj("code", "0", "message", "成功") : obj("code", "1", "message", "证号与姓名不匹配"));
        route("user/realName", Accounts::realName);
        route("user/approve", r -> {
            JsonObject u = r.user();
            if (s(u, "truename").isEmpty()) {
                throw new Fail("请先完成实名认证");
            }
            u.addProperty("licenceFront", r.need("front", "请上传驾驶证正本照片"));
            u.addProperty("licenceBack", r.need("back", "请上传驾驶证副本照片"));
            u.addProperty("isapprove", r.get("issuccess").equals("1") ? "1" : "0");
            u.addProperty("isAttestation", "0");
            return ok("提交成功", null);
        });

        route("common/systemconfig", r -> ok("", obj("maintenancefee", s(config(), "maintenancefee"), "reserveTime", s(config(), "reserveTime"),
                "cancelreservenum", s(config(), "cancelreservenum"), "guidance", s(config(), "guidance"),
                "returndeposittime", s(config(), "returndeposittime"))));
        route("common/version", r -> {
            JsonObject v = db.getAsJsonObject("version");
            return ok("", obj("id", s(v, "id"), "version", s(v, "version"), "no", s(v, "no"), "content", s(v, "content"),
                    "isforce", s(v, "isforce"), "url", url(s(v, "file"))));
        });
        route("common/activity", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(db, "activities")) {
                JsonObject a = e.getAsJsonObject();
                if (!r.get("type").equals("1") || s(a, "alert").equals("1")) {
                    out.add(obj("id", s(a, "id"), "title", s(a, "title"), "content", s(a, "content").replaceAll("src=\"([^\"h][^\"]*)\"", "src=\"" + base + "common/file/$1\""),
                            "alertImage", url(s(a, "alertImage")), "image", url(s(a, "image"))));
                }
            }
            return ok("", out);
        });
        route("car/getCarType", r -> ok("", idTitles("carTypes")));
        route("common/getArea", r -> ok("", idTitles("areas")));
        route("common/carNumberTerritoriality", r -> ok("", idTitles("plates")));
        route("common/malfunctionType", r -> ok("", idTitles("faultTypes")));
        route("common/getIrregularities", r -> ok("", idTitles("violationTypes")));
        route("user/message", r -> {
            r.user();
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(db, "notices")) {
                JsonObject notice = e.getAsJsonObject().deepCopy();
                notice.addProperty("content", s(notice, "content").replaceAll("<[^>]*>", ""));
                out.add(notice);
            }
            return ok("", out);
        });
        route("user/messageInfo", r -> {
            JsonObject notice = find(arr(db, "notices"), "id", r.get("id"));
            if (notice == null) {
                throw new Fail("消息不存在");
            }
            arr(r.user(), "read").add(r.get("id"));
            return ok("", notice);
        });

        route("user/myWallet", r -> {
            JsonObject u = refund(r.user());
            return ok("", obj("money", s(u, "money"), "isDeposit", s(u, "isDeposit"), "deposit", s(u, "deposit"),
                    "depositMoney", money(n(config(), "deposit")), "toupactivity", arr(db, "topups")));
        });
        route("user/retreatDeposit", r -> {
            JsonObject u = r.user();
            if (!s(u, "isDeposit").equals("1")) {
                throw new Fail("暂无可退的押金");
            }
            if (Trips.order(u) != null) {
                throw new Fail("您有未完成的订单，暂不能退押金");
            }
            u.addProperty("isDeposit", "2");
            u.addProperty("refundAt", now());
            return ok("押金退款申请已提交", null);
        });
        route("user/walletLog", r -> ok("", reversed(arr(r.user(), "walletLog"))));
        route("user/myCoupons", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(r.user(), "coupons")) {
                JsonObject c = e.getAsJsonObject();
                String status = s(c, "status").equals("1") && s(c, "expire").compareTo(time(now(), "yyyy-MM-dd")) < 0 ? "3" : s(c, "status");
                out.add(obj("id", s(c, "id"), "couponsType", s(c, "couponsType"), "couponsInstructions", s(c, "couponsInstructions"),
                        "time", "有效期至" + s(c, "expire"), "lines", s(c, "lines"), "status", status));
            }
            return ok("", out);
        });
        route("user/getIntegral", r -> {
            JsonObject u = r.user();
            JsonArray credit = signed(arr(u, "credit"));
            JsonObject last = credit.size() == 0 ? null : credit.get(credit.size() - 1).getAsJsonObject();
            return ok("", obj("creditPoint", s(u, "creditPoint"), "dateTime", s(last, "dateTime"), "addPoint", s(last, "addPoint")));
        });
        route("user/integralList", r -> ok("", signed(reversed(arr(r.user(), "credit")))));
        route("user/integraNegativelList", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : reversed(arr(r.user(), "credit"))) {
                if (n(e.getAsJsonObject(), "addPoint") < 0) {
                    out.add(e);
                }
            }
            return ok("", out);
        });

        route("user/getMyRoute", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : reversed(arr(r.user(), "trips"))) {
                JsonObject t = e.getAsJsonObject();
                out.add(obj("id", s(t, "id"), "carNumber", s(Trips.car(s(t, "carId")), "carNumber"), "consume", s(t, "consume"),
                        "routeDate", time(l(t, "started"), "yyyy-MM-dd"),
                        "routeTime", time(l(t, "started"), "HH:mm") + "-" + time(l(t, "ended"), "HH:mm"), "route", points(t, true)));
            }
            return ok("", out);
        });
        route("user/routeInfo", r -> {
            JsonObject t = find(arr(r.user(), "trips"), "routeId", r.get("routeId"));
            if (t == null) {
                throw new Fail("行程不存在");
            }
            JsonObject car = Trips.car(s(t, "carId"));
            return ok("", obj("carNumber", s(car, "carNumber"), "starttime", time(l(t, "started"), "yyyy-MM-dd HH:mm:ss"),
                    "endtime", time(l(t, "ended"), "yyyy-MM-dd HH:mm:ss"), "routeTime", String.valueOf(l(t, "ended") - l(t, "started")),
                    "consume", s(t, "consume"), "img", url(s(car, "img")), "route", points(t, false)));
        });
        route("user/myIllegal", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(r.user(), "violations")) {
                JsonObject v = e.getAsJsonObject();
                out.add(obj("id", s(v, "id"), "carNumber", s(v, "carNumber"), "time", s(v, "time"), "status", s(v, "status"),
                        "illegalNo", s(v, "illegalNo"), "describe", s(v, "describe"), "points", s(v, "points"), "fine", s(v, "fine")));
            }
            return ok("", out);
        });
        route("user/illegalInfo", r -> {
            JsonObject v = find(arr(r.user(), "violations"), "id", r.get("id"));
            if (v == null) {
                throw new Fail("违章记录不存在");
            }
            JsonObject out = v.deepCopy();
            out.addProperty("img", url(s(v, "img")));
            return ok("", out);
        });

        route("user/malfunction", r -> {
            JsonObject u = r.user();
            if (find(arr(db, "faultTypes"), "id", r.get("type")) == null) {
                throw new Fail("请选择故障类型");
            }
            if (r.get("carnumback").length() <= r.get("carnumfront").length()) {
                throw new Fail("请输入车牌号码");
            }
            return report(u, "malfunction", r, "type", "carnumback", "desc");
        });
        route("user/accident", r -> {
            JsonObject u = r.user();
            if (r.get("type").isEmpty() || r.get("type").equals("0")) {
                throw new Fail("请选择人员伤亡情况");
            }
            r.need("carNumber", "请输入车牌号码");
            return report(u, "accident", r, "type", "territoriality", "carNumber", "img");
        });
        route("user/reimbursement", r -> {
            JsonObject u = r.user();
            if (n(r.get("money")) <= 0) {
                throw new Fail("请输入金额");
            }
            r.need("type", "请选择收款方式");
            JsonObject o = Trips.order(u);
            if (find(arr(u, "trips"), "routeId", r.get("routeId")) == null && !(o != null && s(o, "routeId").equals(r.get("routeId")))) {
                throw new Fail("行程不存在");
            }
            return report(u, "reimbursement", r, "type", "money", "routeId", "img");
        });
        route("user/violation", r -> {
            JsonObject u = r.user();
            r.need("carNumber", "请输入车牌号码");
            for (String id : r.need("type", "请选择违规行为").split(",")) {
                if (find(arr(db, "violationTypes"), "id", id) == null) {
                    throw new Fail("请选择违规行为");
                }
            }
            r.need("address", "请填写违规地点");
            return report(u, "violation", r, "type", "territoriality", "carNumber", "note", "time", "address", "img");
        });
    }

    private static Object sendcode(Req r) {
        String phone = r.get("phone");
        if (!phone.matches("1\\d{10}")) {
            throw new Fail("请输入正确的手机号码");
        }
        String shown = captchas.remove(phone);
        if (shown == null || !shown.equals(r.get("imgcode"))) {
            throw new Fail("图形验证码错误，请重新获取");
        }
        String code = digits(6);
        smsCodes.put(phone, new String[]{code, String.valueOf(now())});
        // The code is only written to the log and no text message is sent, unlike a real SMS
        // gateway, which delivers it to the phone.
        log("SMS to " + phone + ": 您的验证码是" + code + "，10分钟内有效");
        return ok("验证码已发送", null);
    }

    private static boolean smsValid(String phone, String code) {
        String[] sms = smsCodes.get(phone);
        return sms != null && sms[0].equals(code) && now() - Long.parseLong(sms[1]) <= 600;
    }

    private static Object login(Req r) {
        String phone = r.get("phone");
        if (!smsValid(phone, r.get("code"))) {
            throw new Fail("短信验证码错误或已过期");
        }
        smsCodes.remove(phone);
        JsonObject u = userByPhone(phone);
        if (u == null) {
            u = newUser(phone);
        }
        u.addProperty("sid", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime()));
        return ok("登录成功", obj("sid", s(u, "sid"), "isapprove", s(u, "isapprove"), "isAttestation", s(u, "isAttestation")));
    }

    private static JsonObject newUser(String phone) {
        JsonObject u = obj("phone", phone, "nickname", "用户" + phone.substring(7), "mailbox", "", "avatar", "", "truename", "",
                "identityCard", "", "isapprove", "0", "isAttestation", "1", "isDeposit", "0", "deposit", "0.00", "money", "0.00",
                "creditPoint", "0", "isguide", s(config(), "guidance").equals("1") ? "0" : "1");
        for (JsonElement e : arr(db, "welcomeCoupons")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("id", nextId("c"));
            c.addProperty("expire", time(now() + 86400L * l(c, "days"), "yyyy-MM-dd"));
            c.addProperty("status", "1");
            arr(u, "coupons").add(c);
        }
        credit(u, "注册赠送", (long) n(config(), "creditPoint"));
        arr(db, "users").add(u);
        return u;
    }

    private static Object userInfo(Req r) {
        JsonObject u = refund(r.user());
        Trips.order(u); // a lapsed booking's credit deduction shows at once
        double km = 0, minutes = 0;
        for (JsonElement e : arr(u, "trips")) {
            JsonObject t = e.getAsJsonObject();
            km += meters(arr(t, "route")) / 1000;
            minutes += (l(t, "ended") - l(t, "started")) / 60.0;
        }
        String unread = "0";
        for (JsonElement e : arr(db, "notices")) {
            if (!arr(u, "read").contains(e.getAsJsonObject().get("id"))) {
                unread = "1";
            }
        }
        return ok("", obj("phone", s(u, "phone"), "nickname", s(u, "nickname"), "mailbox", s(u, "mailbox"), "avatar", s(u, "avatar"),
                "truename", s(u, "truename"), "identityCard", s(u, "identityCard"), "isapprove", s(u, "isapprove"),
                "isAttestation", s(u, "isAttestation"), "isDeposit", s(u, "isDeposit"), "isguide", s(u, "isguide"),
                "creditPoint", s(u, "creditPoint"), "totalDistance", String.format(Locale.US, "%.1f", km), "totalTime", String.valueOf(Math.round(minutes)),
                "message", unread));
    }

    private static Object checkPhone(Req r) {
        JsonObject u = r.user();
        String phone = r.get("phone"), code = r.get("authcode");
        if (r.get("type").equals("1")) {
            if (!phone.equals(s(u, "phone")) || !smsValid(phone, code)) {
                throw new Fail("验证码错误或已过期");
            }
            smsCodes.remove(phone);
            u.addProperty("phoneCode", code);
            return ok("验证成功", null);
        }
        if (!phone.matches("1\\d{10}")) {
            throw new Fail("请输入正确的手机号码");
        }
        if (!u.has("phoneCode") || !s(u, "phoneCode").equals(code)) {
            throw new Fail("请先验证原手机号码");
        }
        if (userByPhone(phone) != null) {
            throw new Fail("该手机号码已被注册");
        }
        u.addProperty("phone", phone);
        u.remove("phoneCode");
        return ok("手机号码修改成功", null);
    }

    private static Object saveUser(Req r) {
        JsonObject u = r.user();
        if (!r.get("mailbox").isEmpty() && !r.get("mailbox").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail("请输入正确的邮箱");
        }
        for (String[] f : new String[][]{{"nickname", "nickname"}, {"mailbox", "mailbox"}, {"img", "avatar"}}) {
            if (!r.get(f[0]).isEmpty()) {
                u.addProperty(f[1], r.get(f[0]));
            }
        }
        return ok("保存成功", null);
    }

    private static Object realName(Req r) {
        JsonObject u = r.user();
        String name = r.need("truename", "请输入姓名"), number = r.get("identityCard").toUpperCase();
        if (!idValid(number)) {
            throw new Fail("身份证号码有误");
        }
        u.addProperty("idFront", r.need("front", "请上传身份证正面照片"));
        u.addProperty("idBack", r.need("back", "请上传身份证反面照片"));
        u.addProperty("truename", name);
        u.addProperty("identityCard", number);
        return ok("实名信息已提交", null);
    }

    /** The identity services' key check: an answer when the APPCODE header is missing, else null. */
    private static JsonObject service(Req r) {
        if (r.auth != null && r.auth.startsWith("APPCODE ") && r.auth.length() > 8) {
            return null;
        }
        return obj("code", 401, "msg", "APPCODE无效", "reason", "APPCODE无效", "message", "APPCODE无效");
    }

    /** An 18-character ID number whose last character is its check digit. */
    static boolean idValid(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static JsonArray idTitles(String list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(db, list)) {
            out.add(obj("id", s(e.getAsJsonObject(), "id"), "title", s(e.getAsJsonObject(), "title")));
        }
        return out;
    }

    /** Credit records as the record list reads them: a gain's points carry a "+". */
    private static JsonArray signed(JsonArray records) {
        JsonArray out = new JsonArray();
        for (JsonElement e : records) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (n(o, "addPoint") > 0) {
                o.addProperty("addPoint", "+" + s(o, "addPoint"));
            }
            out.add(o);
        }
        return out;
    }

    private static JsonArray reversed(JsonArray a) {
        JsonArray out = new JsonArray();
        for (int i = a.size() - 1; i >= 0; i--) {
            out.add(a.get(i));
        }
        return out;
    }

    /** Route points with speed (km/h) and heading from the point before. */
    private static JsonArray points(JsonObject trip, boolean list) {
        JsonArray route = arr(trip, "route"), out = new JsonArray();
        for (int i = 0; i < route.size(); i++) {
            JsonObject p = route.get(i).getAsJsonObject(), prev = route.get(Math.max(0, i - 1)).getAsJsonObject();
            double lat = n(p, "lat"), lng = n(p, "lng"), pLat = n(prev, "lat"), pLng = n(prev, "lng");
            long dt = l(p, "t") - l(prev, "t");
            double speed = dt > 0 ? distance(pLat, pLng, lat, lng) / dt * 3.6 : 0;
            double heading = i == 0 ? 0 : (Math.toDegrees(Math.atan2(Math.toRadians(lng - pLng) * Math.cos(Math.toRadians(lat)),
                    Math.toRadians(lat - pLat))) + 360) % 360;
            double[] gps = wgs84(lat, lng); // stored as the map shows it, served as the car's GPS reports it
            JsonObject o = obj("lat", String.format(Locale.US, "%.6f", gps[0]), "lng", String.format(Locale.US, "%.6f", gps[1]), "speed", String.format(Locale.US, "%.1f", speed), "direction", String.format(Locale.US, "%.1f", heading));
            if (list) {
                o.addProperty("createtime", time(l(p, "t"), "yyyy-MM-dd HH:mm:ss"));
                o.addProperty("routeId", s(trip, "routeId"));
            } else {
                o.addProperty("time", String.valueOf(l(p, "t") * 1000));
            }
            out.add(o);
        }
        return out;
    }

    /** Adds points to the user's credit score with a record. */
    static void credit(JsonObject u, String why, long points) {
        u.addProperty("creditPoint", String.valueOf(l(u, "creditPoint") + points));
        arr(u, "credit").add(obj("type", why, "dateTime", time(now(), "yyyy-MM-dd HH:mm:ss"), "addPoint", String.valueOf(points)));
    }

    /** Writes a line of the user's transactions: type "1" money in, "2" money out. */
    static void walletLog(JsonObject u, String type, double amount, String what) {
        arr(u, "walletLog").add(obj("type", type, "createtime", time(now(), "yyyy-MM-dd HH:mm:ss"), "money", money(amount), "status", what));
    }

    /** A deposit refund is paid back once the refund period (returndeposittime days) has passed. */
    private static JsonObject refund(JsonObject u) {
        if (s(u, "isDeposit").equals("2") && now() - l(u, "refundAt") >= 86400L * l(config(), "returndeposittime")) {
            walletLog(u, "1", n(u, "deposit"), "押金退款");
            u.addProperty("isDeposit", "0");
            u.addProperty("deposit", "0.00");
        }
        return u;
    }

    private static JsonObject report(JsonObject u, String kind, Req r, String... fields) {
        JsonObject report = obj("kind", kind, "phone", s(u, "phone"), "created", time(now(), "yyyy-MM-dd HH:mm:ss"));
        for (String f : fields) {
            report.addProperty(f, r.get(f));
        }
        for (String name : r.uploads.keySet()) {
            arr(report, "files").add(r.store(name));
        }
        arr(db, "reports").add(report);
        log("report " + report);
        return ok("提交成功，我们会尽快处理", null);
    }
}
