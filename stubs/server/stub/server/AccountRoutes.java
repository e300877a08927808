// Stand-in for the app's backend HTTP API, which cannot be had. Captcha, SMS, login, register, forget-password, change-phone routes.
package stub.server;

import stub.server.Db.User;
import stub.server.StubServer.Fail;
import stub.server.StubServer.Reply;
import stub.server.StubServer.Req;

/** Login/Register/ForgetPwd/ChangePhone/ChangePhoneNew screens (notes C.md, E.md A.13 #3, #15, #16, #16a, #18). */
public final class AccountRoutes {
    private AccountRoutes() {}

    /** captcha type -> SMS purpose it guards */
    static String purposeOf(String type) {
        switch (type) {
            case "20": return "login";
            case "21": return "register";
            case "22": return "old_phone";
            case "23": return "up_phone";
            case "24": return "forget";
            default: return null;
        }
    }

    public static void register(StubServer s) {
        // image captcha, code kept in the session per type
        s.get("/api/v1/img_code/(\\d+)", r -> {
            String type = r.group(1);
            if (purposeOf(type) == null) throw new Fail(1000, "验证码类型错误");
            Reply png = new Reply(200, "image/png", Captcha.png(r.server.newCaptcha(r.session, type)));
            png.headers.put("Cache-Control", "no-cache, no-store");
            return png;
        });

        s.post("/api/v1/send_sms/(login|register|forget|old_phone|up_phone)", r -> {
            String purpose = r.group(1);
            String phone = phone(r);
            String type = r.need("id");
            if (!purpose.equals(purposeOf(type))) throw new Fail(1000, "验证码类型错误");
            // captcha is single use: taken out of the session whether right or wrong
            String want = r.session.captcha.remove(type);
            if (want == null) throw new Fail(1003, "请先获取图片验证码");
            if (!want.equalsIgnoreCase(r.need("code"))) throw new Fail(1003, "图片验证码错误");
            boolean exists = Db.userByPhone(phone) != null;
            if ((purpose.equals("register") || purpose.equals("up_phone")) && exists) throw new Fail(1005, "该手机号已注册");
            if (!(purpose.equals("register") || purpose.equals("up_phone")) && !exists) throw new Fail(1004, "该手机号未注册");
            r.server.sendSms(purpose, phone);
            return "验证码已发送";
        });

        s.post("/api/v1/login/login/pwd", r -> {
            User u = existing(phone(r));
            if (u.pwd == null || !u.pwd.equals(r.need("pwd"))) throw new Fail(1001, "密码错误");
            return loggedIn(u);
        });

        s.post("/api/v1/login/login/phone", r -> {
            String phone = phone(r);
            User u = existing(phone);
            if (!Db.useSms("login", phone, r.need("code"))) throw new Fail(1006, "短信验证码错误");
            return loggedIn(u);
        });

        s.post("/api/v1/login/register", r -> {
            String phone = phone(r);
            if (Db.userByPhone(phone) != null) throw new Fail(1005, "该手机号已注册");
            String pwd = password(r);
            if (!Db.useSms("register", phone, r.need("code"))) throw new Fail(1006, "短信验证码错误");
            return loggedIn(Db.addUser(phone, pwd));
        });

        s.post("/api/v1/login/forget", r -> {
            String phone = phone(r);
            User u = existing(phone);
            String pwd = password(r);
            if (!Db.useSms("forget", phone, r.need("code"))) throw new Fail(1006, "短信验证码错误");
            u.pwd = pwd;
            return "密码修改成功";
        });

        // change of phone, step 1: the SMS sent to the old phone, remembered in the session
        s.post("/api/v1/user/ver_sms", r -> {
            String phone = phone(r);
            existing(phone);
            if (!Db.useSms("old_phone", phone, r.need("code"))) throw new Fail(1006, "短信验证码错误");
            r.session.attrs.put("old_phone", phone);
            return "验证成功";
        });

        // step 2: the new phone with its SMS code, for the user whose old phone this session proved
        s.post("/api/v1/user/up_phone", r -> {
            String phone = phone(r);
            User u = UserRoutes.user(r.need("uuid"));
            if (!u.phone.equals(r.session.attrs.get("old_phone"))) throw new Fail(1010, "请先验证原手机号");
            if (Db.userByPhone(phone) != null) throw new Fail(1005, "该手机号已注册");
            if (!Db.useSms("up_phone", phone, r.need("code"))) throw new Fail(1006, "短信验证码错误");
            r.session.attrs.remove("old_phone");
            u.phone = phone;
            return "更换成功";
        });
    }

    /** "phone" param: 11 digits starting with 1, else 1002. */
    static String phone(Req r) {
        String p = r.need("phone");
        if (!p.matches("1\\d{10}")) throw new Fail(1002, "手机号格式不正确");
        return p;
    }

    static String password(Req r) {
        String p = r.need("pwd");
        if (p.length() < 6 || p.length() > 14) throw new Fail(1007, "密码为6-14位");
        return p;
    }

    static User existing(String phone) {
        User u = Db.userByPhone(phone);
        if (u == null) throw new Fail(1004, "该手机号未注册");
        return u;
    }

    static Object loggedIn(User u) {
        u.last_time = System.currentTimeMillis() / 1000;
        return u.toJson();
    }
}
