// Part of the stand-in for the app's server: cars, bookings, trips, bills and payments.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.Server.*;

/**
 * Order status: 1 booked (a day/week/month plan waits for payment here), 3 plan paid, 2 in use,
 * 4 given back and unpaid, 5 paid and waiting to be locked. Charge types: 1 time and distance,
 * 2 day, 3 week, 4 month, 5 special car.
 */
final class Trips {
    private static final String[] PLAN = {"", "", "day", "week", "month"};
    private static final int[] PLAN_DAYS = {0, 0, 1, 7, 30};

    private Trips() {
    }

    static void routes() {
        route("car/car", Trips::cars);
        route("car/confirmationCar", r -> ok("", carJson(bookable(r.user(), r.get("carId")), true)));
        route("car/useCar", Trips::useCar);
        route("car/reserveCar", Trips::reserveCar);
        route("car/cancelReserve", Trips::cancelReserve);
        route("car/takeCar", Trips::takeCar);
        route("car/whistle", r -> command(r, "whistle", false, "鸣笛成功"));
        route("car/glint", r -> command(r, "glint", false, "闪灯成功"));
        route("car/openTheDoor", r -> command(r, "open", true, "车门已打开"));
        route("car/closeDoor", r -> command(r, "closed", true, "车门已关闭"));
        route("car/branch", Trips::branch);
        route("car/giveBackCar", Trips::giveBackCar);
        route("car/overOrder", r -> {
            JsonObject u = r.user(), o = order(u);
            if (o == null || !isPlan(o)) {
                throw new Fail("暂无订单");
            }
            return ok("", planInfo(u, o, false));
        });
        route("car/closeRoute", r -> {
            JsonObject u = r.user(), o = order(u);
            if (o == null || !"245".contains(s(o, "status"))) {
                throw new Fail("暂无需要结算的行程");
            }
            return ok("", bill(u, o, r.get("couponId")));
        });
        route("car/closeLock", Trips::closeLock);
        route("pay/pay", Trips::pay);
        route("pay/balancePayMent", Trips::balancePay);
        route("pay/wxnotify", Trips::wxNotify);
        route("pay/alinotify", Trips::aliNotify);
    }

    static JsonObject car(String id) {
        JsonObject car = find(arr(db, "cars"), "id", id);
        if (car == null) {
            throw new Fail("车辆不存在");
        }
        return car;
    }

    private static JsonObject billingRule(JsonObject car) {
        return find(arr(db, "carTypes"), "id", s(car, "type")).getAsJsonObject("billingRule");
    }

    private static boolean special(JsonObject car) {
        return s(billingRule(car), "is_special_car").equals("1");
    }

    /** The rules' timetype of a moment: "2" at weekends, "1" on weekdays. */
    private static String timetype(long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        int day = c.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY ? "2" : "1";
    }

    /** A non-special car's rule for a timetype, or its first rule. */
    private static JsonObject rule(JsonObject car, String timetype) {
        JsonArray rules = billingRule(car).getAsJsonArray("rule");
        JsonObject rule = find(rules, "timetype", timetype);
        return rule != null ? rule : rules.get(0).getAsJsonObject();
    }

    /** The plans a car can be booked on now, as charge types. */
    private static List<String> plans(JsonObject car) {
        List<String> plans = new ArrayList<>();
        if (special(car)) {
            plans.add("5");
            return plans;
        }
        JsonObject rule = rule(car, timetype(now()));
        if (rule.has("daytime_rule") && rule.getAsJsonArray("daytime_rule").size() > 0) {
            plans.add("1");
        }
        for (int ct = 2; ct <= 4; ct++) {
            if (rule.has(PLAN[ct] + "_rule")) {
                plans.add(String.valueOf(ct));
            }
        }
        return plans;
    }

    /** A car as the app reads it; today's rule alone (an object) when today is set, else every rule. */
    private static JsonObject carJson(JsonObject car, boolean today) {
        JsonObject billing = billingRule(car).deepCopy();
        if (today && !special(car)) {
            billing.add("rule", rule(car, timetype(now())));
        }
        return obj("id", s(car, "id"), "lat", s(car, "lat"), "lng", s(car, "lng"), "renewal", s(car, "renewal"), "carStyle", s(car, "carStyle"),
                "carNumber", s(car, "carNumber"), "car_type", s(car, "car_type"), "img", url(s(car, "img")), "battery", s(car, "battery"),
                "address", s(car, "address"), "billingRule", billing);
    }

    private static boolean isPlan(JsonObject o) {
        return "234".contains(s(o, "chargeType")) && !s(o, "chargeType").isEmpty();
    }

    /** The user's current order; a booking left past the reserve time is dropped and costs 2 credit points. */
    static JsonObject order(JsonObject u) {
        JsonObject o = u.getAsJsonObject("order");
        if (o != null && s(o, "status").equals("1") && now() - l(o, "reserved") > l(config(), "reserveTime")) {
            release(u, o);
            Accounts.credit(u, "预约超时未取车", -2);
            return null;
        }
        return o;
    }

    private static void release(JsonObject u, JsonObject o) {
        car(s(o, "carId")).remove("user");
        u.remove("order");
    }

    private static JsonObject bookable(JsonObject u, String carId) {
        if (!s(u, "isDeposit").equals("1")) {
            throw new Fail("请先缴纳押金");
        }
        if (!s(u, "isapprove").equals("1")) {
            throw new Fail(s(u, "isAttestation").equals("0") ? "身份信息审核中" : "请先完成身份认证");
        }
        if (order(u) != null) {
            throw new Fail("您有未完成的订单");
        }
        JsonObject car = car(carId);
        if (car.has("user")) {
            throw new Fail("该车辆已被预约");
        }
        return car;
    }

    private static Object cars(Req r) {
        order(r.user());
        final double lat = n(r.get("lat")), lng = n(r.get("lng"));
        String type = r.get("type");
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement e : arr(db, "cars")) {
            JsonObject car = e.getAsJsonObject();
            if (!car.has("user") && (type.isEmpty() || type.equals("null") || type.equals(s(car, "type")))
                    && distance(lat, lng, n(car, "lat"), n(car, "lng")) <= n(config(), "nearbyKm") * 1000) {
                near.add(car);
            }
        }
        near.sort(Comparator.comparingDouble(car -> distance(lat, lng, n(car, "lat"), n(car, "lng"))));
        JsonArray out = new JsonArray();
        for (JsonObject car : near) {
            out.add(carJson(car, false));
        }
        return ok("", out);
    }

    private static Object useCar(Req r) {
        JsonObject u = r.user(), car = bookable(u, r.get("carId"));
        String plan = r.get("planId");
        if (!plans(car).contains(plan)) {
            throw new Fail("请选择计费方式");
        }
        double fee = n(r.get("maintenancefee")) > 0 ? n(config(), "maintenancefee") : 0;
        u.add("order", obj("id", nextId("o"), "carId", s(car, "id"), "chargeType", plan, "timetype", timetype(now()),
                "maintenancefee", money(fee), "status", "1", "reserved", now(), "paid", "0.00"));
        car.addProperty("user", s(u, "phone"));
        return ok("预约成功，请在" + l(config(), "reserveTime") / 60 + "分钟内取车", null);
    }

    private static Object reserveCar(Req r) {
        JsonObject u = r.user(), o = order(u);
        if (o == null) {
            return ok("暂无订单", obj("status", "0"));
        }
        JsonObject d = carJson(car(s(o, "carId")), false);
        // Given back but not yet locked (4 unpaid, 5 paid) reads as in use: 还车 leads back to the bill and the lock.
        String status = "45".contains(s(o, "status")) ? "2" : s(o, "status");
        long used = o.has("started") ? (o.has("ended") ? l(o, "ended") : now()) - l(o, "started") : 0;
        String money = isPlan(o) ? s(planInfo(u, o, false), "money") : status.equals("2") ? s(bill(u, o, null), "money") : "0.00";
        d.addProperty("status", status);
        for (Object[] kv : new Object[][]{{"chargeType", s(o, "chargeType")}, {"maintenancefee", s(o, "maintenancefee")},
                {"retainTime", Math.max(0, l(config(), "reserveTime") - (now() - l(o, "reserved")))}, {"starttime", s(o, "started")},
                {"routeId", s(o, "routeId")}, {"time", period(o)}, {"routeTime", used}, {"money", money}}) {
            d.addProperty((String) kv[0], kv[1].toString());
        }
        return ok("", d);
    }

    /** The order's period: a plan's from payment (or now) to its end, else the start time. */
    private static String period(JsonObject o) {
        if (!isPlan(o)) {
            return time(o.has("started") ? l(o, "started") : l(o, "reserved"), "MM-dd HH:mm");
        }
        long start = o.has("planStart") ? l(o, "planStart") : now();
        return time(start, "MM-dd HH:mm") + "至" + time(start + 86400L * PLAN_DAYS[Integer.parseInt(s(o, "chargeType"))], "MM-dd HH:mm");
    }

    private static Object cancelReserve(Req r) {
        JsonObject u = r.user(), o = order(u);
        if (o == null || !s(o, "status").equals("1") || !s(o, "carId").equals(r.get("carId"))) {
            throw new Fail("暂无可取消的预约");
        }
        if (!u.has("cancels")) {
            u.add("cancels", new JsonObject());
        }
        String today = time(now(), "yyyy-MM-dd");
        long used = l(u.getAsJsonObject("cancels"), today), limit = l(config(), "cancelreservenum");
        if (used >= limit) {
            throw new Fail("今日取消预约次数已用完");
        }
        u.getAsJsonObject("cancels").addProperty(today, used + 1);
        release(u, o);
        return ok("取消预约成功，今日还可取消" + (limit - used - 1) + "次", null);
    }

    private static Object takeCar(Req r) {
        JsonObject u = r.user(), o = order(u);
        String status = o == null ? "" : s(o, "status");
        if (o == null || !s(o, "carId").equals(r.get("carId")) || !(status.equals("1") || status.equals("3"))) {
            throw new Fail("暂无可取的车辆");
        }
        if (status.equals("1") && isPlan(o)) {
            return ok("请先支付套餐费用", planInfo(u, o, true));
        }
        JsonObject car = car(s(o, "carId"));
        o.addProperty("status", "2");
        o.addProperty("started", now());
        o.addProperty("routeId", nextId("r"));
        arr(o, "route").add(obj("lat", s(car, "lat"), "lng", s(car, "lng"), "t", now()));
        car.addProperty("door", "closed");
        return ok("取车成功，祝您用车愉快", null);
    }

    /** A plan's terms and price for PayActivity and overOrder. */
    private static JsonObject planInfo(JsonObject u, JsonObject o, boolean withCoupons) {
        int ct = Integer.parseInt(s(o, "chargeType"));
        JsonObject plan = rule(car(s(o, "carId")), s(o, "timetype")).getAsJsonObject(PLAN[ct] + "_rule");
        double price = n(plan, PLAN[ct] + "_money"), fee = n(o, "maintenancefee");
        JsonObject d = obj("carId", s(o, "carId"), "timetype", s(o, "timetype"), "chargeType", s(o, "chargeType"), "time", period(o),
                "maintenancefee", money(fee), "free", String.valueOf((long) (n(plan, PLAN[ct] + "_limit_km") * PLAN_DAYS[ct])),
                "over_km_money", s(plan, "over_km_money"), "money", money(price), "totalmoney", money(price + fee));
        if (withCoupons) {
            d.add("coupons", coupons(u));
        }
        return d;
    }

    private static Object command(Req r, String command, boolean door, String msg) {
        JsonObject u = r.user(), o = order(u);
        if (o == null || !s(o, "carId").equals(r.get("carId"))) {
            throw new Fail("您当前没有使用该车辆");
        }
        if (door && !s(o, "status").equals("2")) {
            throw new Fail("请先取车");
        }
        JsonObject car = car(r.get("carId"));
        arr(car, "commands").add(obj("command", command, "phone", s(u, "phone"), "time", now()));
        if (door) {
            car.addProperty("door", command);
        }
        return ok(msg, null);
    }

    private static Object branch(Req r) {
        JsonObject u = r.user(), o = order(u);
        if (o == null || !s(o, "carId").equals(r.get("carId"))) {
            throw new Fail("您当前没有使用该车辆");
        }
        JsonObject car = car(r.get("carId"));
        final double lat = n(car, "lat"), lng = n(car, "lng");
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement e : arr(db, "branches")) {
            if (distance(lat, lng, n(e.getAsJsonObject(), "lat"), n(e.getAsJsonObject(), "lng")) <= n(config(), "nearbyKm") * 1000) {
                near.add(e.getAsJsonObject());
            }
        }
        if (near.isEmpty()) {
            throw new Fail("附近暂无网点");
        }
        near.sort(Comparator.comparingDouble(b -> distance(lat, lng, n(b, "lat"), n(b, "lng"))));
        JsonArray out = new JsonArray();
        for (JsonObject b : near) {
            out.add(b);
        }
        return ok("已为您找到附近的网点", out);
    }

    private static Object giveBackCar(Req r) {
        JsonObject u = r.user(), o = order(u);
        if (o == null || !"245".contains(s(o, "status")) || !s(o, "carId").equals(r.get("carId"))) {
            throw new Fail("暂无进行中的行程");
        }
        if (!s(o, "status").equals("2")) {
            return ok("还车成功，请支付订单费用", null);
        }
        JsonObject car = car(r.get("carId"));
        if (s(car, "door").equals("open")) {
            throw new Fail("请先关闭车门");
        }
        String lat = r.need("lat", "无法获取您的位置"), lng = r.need("lng", "无法获取您的位置");
        arr(o, "route").add(obj("lat", lat, "lng", lng, "t", now()));
        o.addProperty("ended", now());
        o.addProperty("status", "4");
        car.addProperty("lat", lat);
        car.addProperty("lng", lng);
        return ok("还车成功，请支付订单费用", null);
    }

    /** The bill of a trip so far (in use) or in full (given back), less a chosen coupon. */
    private static JsonObject bill(JsonObject u, JsonObject o, String couponId) {
        JsonObject car = car(s(o, "carId"));
        long end = o.has("ended") ? l(o, "ended") : now(), seconds = Math.max(0, end - l(o, "started"));
        double meters = meters(arr(o, "route")), total;
        JsonObject d = obj("chargeType", s(o, "chargeType"), "carId", s(car, "id"), "couponsId", "");
        if (isPlan(o)) {
            int ct = Integer.parseInt(s(o, "chargeType"));
            JsonObject plan = rule(car, s(o, "timetype")).getAsJsonObject(PLAN[ct] + "_rule");
            double free = n(plan, PLAN[ct] + "_limit_km") * PLAN_DAYS[ct] * 1000, over = Math.max(0, meters - free);
            long length = 86400L * PLAN_DAYS[ct], held = end - l(o, "planStart");
            long extraPeriods = held > length ? (held - 1) / length : 0;
            total = over / 1000 * n(plan, "over_km_money") + extraPeriods * n(plan, PLAN[ct] + "_money");
            JsonArray info = new JsonArray();
            info.add(obj("time", period(o), "free", String.valueOf(Math.round(free)), "use", String.valueOf(Math.round(meters)),
                    "exceeding", String.valueOf(Math.round(over)), "money", money(total)));
            d.add("info", info);
        } else {
            JsonObject coupon = coupon(u, couponId), rule;
            String kind = s(coupon, "couponsType");
            double lines = n(coupon, "lines"), start = 0, timeMoney, useMoney = 0;
            boolean isSpecial = special(car);
            if (isSpecial) {
                rule = billingRule(car).getAsJsonObject("special_car_rules");
            } else {
                rule = daytimeRule(rule(car, s(o, "timetype")), time(l(o, "started"), "HH:mm"));
            }
            double minutes = isSpecial || s(rule, "enable_min_short").equals("1") ? Math.ceil(seconds / 60.0) : Math.floor(seconds / 60.0);
            double km = meters / 1000;
            if (kind.equals("时间优惠券")) {
                minutes = Math.max(0, minutes - lines);
            } else if (kind.equals("里程优惠券")) {
                km = Math.max(0, km - lines);
            }
            if (isSpecial) {
                double free = freeRide(u, car) ? n(rule, "freetime") : 0;
                timeMoney = Math.max(0, minutes - free) * n(rule, "price");
            } else {
                double free = s(rule, "enable_start_free").equals("1") ? n(rule, "start_free_min") : 0;
                start = n(rule, "start_money");
                timeMoney = Math.max(0, minutes - free) * n(rule, "premin_money");
                useMoney = km * n(rule, "prekm_money");
            }
            double fee = n(o, "maintenancefee");
            total = discount(start + timeMoney + useMoney, coupon) + fee;
            d.addProperty("couponsId", s(coupon, "id"));
            d.add("timeInfo", obj("start_money", money(start), "time", String.valueOf(seconds), "time_money", money(timeMoney),
                    "use_money", money(useMoney), "use", String.valueOf(Math.round(meters)), "maintenancefee", money(fee), "coupons", coupons(u)));
        }
        d.addProperty("money", money(total));
        return d;
    }

    /** The time band of the day's rule that holds a start time (HH:mm), or the first band. */
    private static JsonObject daytimeRule(JsonObject rule, String hhmm) {
        JsonArray bands = rule.getAsJsonArray("daytime_rule");
        for (JsonElement e : bands) {
            JsonObject band = e.getAsJsonObject();
            if (s(band, "starttime").compareTo(hhmm) <= 0 && hhmm.compareTo(s(band, "endtime")) < 0) {
                return band;
            }
        }
        return bands.get(0).getAsJsonObject();
    }

    /** A special car's free minutes are given once per its "days". */
    private static boolean freeRide(JsonObject u, JsonObject car) {
        long days = l(billingRule(car).getAsJsonObject("special_car_rules"), "days");
        for (JsonElement e : arr(u, "trips")) {
            JsonObject t = e.getAsJsonObject();
            if (s(t, "freeUsed").equals("1") && now() - l(t, "started") < days * 86400) {
                return false;
            }
        }
        return true;
    }

    private static double discount(double fare, JsonObject coupon) {
        String kind = s(coupon, "couponsType");
        if (kind.equals("代金券")) {
            return Math.max(0, fare - n(coupon, "lines"));
        }
        return kind.equals("折扣优惠券") ? fare * n(coupon, "lines") / 10 : fare;
    }

    /** An unused, unexpired coupon of the user, or null. */
    private static JsonObject coupon(JsonObject u, String id) {
        JsonObject c = find(arr(u, "coupons"), "id", id);
        return c != null && s(c, "status").equals("1") && s(c, "expire").compareTo(time(now(), "yyyy-MM-dd")) >= 0 ? c : null;
    }

    private static JsonArray coupons(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(u, "coupons")) {
            JsonObject c = coupon(u, s(e.getAsJsonObject(), "id"));
            if (c != null) {
                out.add(obj("id", s(c, "id"), "couponsType", s(c, "couponsType"), "lines", s(c, "lines")));
            }
        }
        return out;
    }

    private static Object closeLock(Req r) {
        JsonObject u = r.user(), o = order(u);
        if (o == null || !s(o, "carId").equals(r.get("carId")) || !(s(o, "status").equals("4") || s(o, "status").equals("5"))) {
            throw new Fail("暂无需要锁车的行程");
        }
        if (s(o, "status").equals("4")) {
            throw new Fail("请先支付订单");
        }
        String lockNo = r.need("lockNo", "请输入车位号");
        JsonObject car = car(s(o, "carId"));
        boolean free = special(car) && freeRide(u, car);
        arr(u, "trips").add(obj("id", nextId("t"), "routeId", s(o, "routeId"), "carId", s(car, "id"), "chargeType", s(o, "chargeType"),
                "started", l(o, "started"), "ended", l(o, "ended"), "consume", s(o, "paid"), "route", arr(o, "route"),
                "freeUsed", free ? "1" : "0", "position", r.get("position"), "lockNo", lockNo));
        if (!r.get("position").isEmpty()) {
            car.addProperty("address", r.get("position"));
        }
        release(u, o);
        Accounts.credit(u, "完成行程", 1);
        return ok("锁车成功，感谢您的使用", null);
    }

    // Payments: a trade answers what the WeChat or Alipay SDK needs and stays unpaid until the provider's notice.

    private static JsonObject charge(JsonObject u, Req r) {
        JsonObject o = order(u);
        String type = r.get("type");
        if (type.equals("deposit")) {
            if (!s(u, "isDeposit").equals("0")) {
                throw new Fail("押金已缴纳");
            }
            return obj("type", type, "amount", money(n(config(), "deposit")));
        }
        if (type.equals("exchange")) {
            double amount = n(r.get("money")), bonus = 0;
            if (amount <= 0) {
                throw new Fail("请填写充值金额");
            }
            for (JsonElement e : arr(db, "topups")) {
                JsonObject offer = e.getAsJsonObject();
                if (n(offer, "topupmoney") == amount && s(offer, "givemoney").equals(r.get("topupactivityid"))) {
                    bonus = n(offer, "givemoney");
                }
            }
            return obj("type", type, "amount", money(amount), "bonus", money(bonus));
        }
        if (type.equals("rule") || type.equals("1")) {
            if (o == null || !isPlan(o) || !s(o, "status").equals("1")) {
                throw new Fail("暂无待支付的套餐");
            }
            JsonObject coupon = coupon(u, r.get("couponId"));
            double price = discount(n(planInfo(u, o, false), "money"), coupon) + n(o, "maintenancefee");
            return obj("type", "rule", "amount", money(price), "orderId", s(o, "id"), "coupon", s(coupon, "id"));
        }
        if (type.equals("order") || type.equals("2")) {
            if (o == null || !s(o, "status").equals("4")) {
                throw new Fail("暂无待支付的订单");
            }
            JsonObject bill = bill(u, o, r.get("couponId"));
            return obj("type", "order", "amount", s(bill, "money"), "orderId", s(o, "id"), "coupon", s(bill, "couponsId"));
        }
        throw new Fail("支付类型有误");
    }

    private static Object pay(Req r) throws UnsupportedEncodingException {
        JsonObject u = r.user();
        String channel = r.get("paytype");
        if (!channel.equals("WeChat") && !channel.equals("Alipay")) {
            throw new Fail("请选择支付方式");
        }
        JsonObject t = charge(u, r), pay = db.getAsJsonObject("pay");
        t.addProperty("no", time(now(), "yyyyMMddHHmmss") + digits(6));
        t.addProperty("channel", channel);
        t.addProperty("phone", s(u, "phone"));
        t.addProperty("paid", "0");
        arr(db, "trades").add(t);
        log("trade " + t);
        Map<String, String> m = new TreeMap<>();
        if (channel.equals("WeChat")) {
            m.put("appid", s(pay, "appid"));
            m.put("partnerid", s(pay, "partnerid"));
            // The prepay id here is made from the trade number in the stub itself, whereas with
            // WeChat Pay a prepay id the WeChat SDK accepts is one the server gets back from
            // WeChat's unified order API.
            m.put("prepayid", "wx" + s(t, "no"));
            m.put("noncestr", Long.toHexString(RANDOM.nextLong()));
            m.put("timestamp", String.valueOf(now()));
            m.put("package", "Sign=WXPay");
            m.put("sign", sign(m));
            return ok("", GSON.toJsonTree(m));
        }
        String subject = s(t, "type").equals("deposit") ? "押金" : s(t, "type").equals("exchange") ? "余额充值" : s(t, "type").equals("rule") ? "套餐费用" : "行程费用";
        m.put("app_id", s(pay, "alipayAppId"));
        m.put("biz_content", obj("out_trade_no", s(t, "no"), "total_amount", s(t, "amount"), "subject", subject,
                "product_code", "QUICK_MSECURITY_PAY").toString());
        m.put("charset", "utf-8");
        m.put("method", "alipay.trade.app.pay");
        m.put("notify_url", base + "pay/alinotify");
        m.put("sign_type", "MD5");
        m.put("timestamp", time(now(), "yyyy-MM-dd HH:mm:ss"));
        m.put("version", "1.0");
        m.put("sign", sign(m));
        StringBuilder order = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            order.append(order.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return ok("", new JsonPrimitive(order.toString()));
    }

    private static Object balancePay(Req r) {
        JsonObject u = r.user(), o = order(u);
        if (o != null && s(o, "status").equals("5") && (r.get("type").equals("order") || r.get("type").equals("2"))) {
            return ok("支付成功", null);
        }
        JsonObject t = charge(u, r);
        if (s(t, "type").equals("exchange")) {
            throw new Fail("请选择支付方式");
        }
        double amount = n(t, "amount");
        if (amount > n(u, "money") + 0.001) {
            throw new Fail("余额不足，请先充值");
        }
        u.addProperty("money", money(n(u, "money") - amount));
        t.addProperty("channel", "balance");
        t.addProperty("phone", s(u, "phone"));
        settle(t);
        return ok("支付成功", null);
    }

    /** A paid trade takes effect; money for something no longer payable goes to the balance. */
    private static void settle(JsonObject t) {
        t.addProperty("paid", "1");
        JsonObject u = userByPhone(s(t, "phone")), o = u.getAsJsonObject("order");
        double amount = n(t, "amount");
        String type = s(t, "type"), status = o != null && s(o, "id").equals(s(t, "orderId")) ? s(o, "status") : "";
        if (type.equals("deposit") && s(u, "isDeposit").equals("0")) {
            u.addProperty("isDeposit", "1");
            u.addProperty("deposit", money(amount));
            Accounts.walletLog(u, "2", amount, "押金");
        } else if (type.equals("exchange")) {
            u.addProperty("money", money(n(u, "money") + amount + n(t, "bonus")));
            Accounts.walletLog(u, "1", amount, "充值");
            if (n(t, "bonus") > 0) {
                Accounts.walletLog(u, "1", n(t, "bonus"), "充值赠送");
            }
        } else if (type.equals("rule") && status.equals("1") || type.equals("order") && status.equals("4")) {
            o.addProperty("status", type.equals("rule") ? "3" : "5");
            o.addProperty("paid", money(n(o, "paid") + amount));
            if (type.equals("rule")) {
                o.addProperty("planStart", now());
                o.addProperty("planEnd", now() + 86400L * PLAN_DAYS[Integer.parseInt(s(o, "chargeType"))]);
            }
            JsonObject coupon = find(arr(u, "coupons"), "id", s(t, "coupon"));
            if (coupon != null) {
                coupon.addProperty("status", "2");
            }
            Accounts.walletLog(u, "2", amount, type.equals("rule") ? "套餐费用" : "行程消费");
        } else {
            u.addProperty("money", money(n(u, "money") + amount));
            Accounts.walletLog(u, "1", amount, "退款");
        }
        log("paid " + t);
    }

    private static Object wxNotify(Req r) {
        Map<String, String> m = new TreeMap<>();
        Matcher x = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</\\1>").matcher(r.raw.replace("<xml>", "").replace("</xml>", ""));
        while (x.find()) {
            m.put(x.group(1), x.group(2));
        }
        JsonObject t = find(arr(db, "trades"), "no", m.containsKey("out_trade_no") ? m.get("out_trade_no") : "");
        boolean good = t != null && s(t, "channel").equals("WeChat") && "SUCCESS".equals(m.get("result_code")) && sign(m).equals(m.get("sign"))
                && String.valueOf(Math.round(n(t, "amount") * 100)).equals(m.get("total_fee"));
        if (good && !s(t, "paid").equals("1")) {
            settle(t);
        }
        return "<xml><return_code><![CDATA[" + (good ? "SUCCESS" : "FAIL") + "]]></return_code></xml>";
    }

    private static Object aliNotify(Req r) {
        JsonObject t = find(arr(db, "trades"), "no", r.get("out_trade_no"));
        String status = r.get("trade_status");
        boolean good = t != null && s(t, "channel").equals("Alipay") && (status.equals("TRADE_SUCCESS") || status.equals("TRADE_FINISHED"))
                && sign(r.p).equals(r.get("sign")) && n(r.get("total_amount")) == n(t, "amount");
        if (good && !s(t, "paid").equals("1")) {
            settle(t);
        }
        return good ? "success" : "failure";
    }
}
