// Stand-in for the app's backend HTTP API, which cannot be had. User profile edit, password, feedback and share routes.
package stub.server;

import stub.server.Db.User;
import stub.server.StubServer.Fail;
import stub.server.StubServer.Part;
import stub.server.StubServer.Reply;

import java.text.SimpleDateFormat;
import java.util.Date;

/** MyData/SetNickName/RegisterSuccessful edits (E.md A.13 #36, #37), ChangePwd, Feedback and the share report (#32). */
public final class UserRoutes {
    private UserRoutes() {}

    public static void register(StubServer s) {
        // form nickname/sex/birthday (any subset), or multipart part "picFile" (avatar); answers the updated user
        s.post("/api/v1/user/edit/([^/]+)", r -> {
            User u = user(r.group(1));
            String nick = r.param("nickname"), sex = r.param("sex"), birthday = r.param("birthday");
            Part pic = r.part("picFile");
            if (nick == null && sex == null && birthday == null && pic == null) throw new Fail(1000, "没有要修改的内容");
            if (nick != null) {
                nick = nick.trim();
                if (nick.isEmpty() || nick.length() > 8) throw new Fail(1009, "昵称为1-8个字符");
                u.nickname = nick;
            }
            if (sex != null) {
                if (!sex.matches("[012]")) throw new Fail(1000, "性别错误");
                u.sex = sex;
            }
            if (birthday != null) u.birthday = birthday(birthday);
            if (pic != null) {
                if (pic.data.length == 0) throw new Fail(1000, "图片为空");
                Db.avatars.put(u.uuid, pic.data);
                u.head_pic = r.server.base() + "api/avatar/" + u.uuid + ".png?t=" + System.currentTimeMillis();
            }
            return u.toJson();
        });

        s.get("/api/avatar/([^/.]+)\\.png", r -> {
            byte[] b = Db.avatars.get(r.group(1));
            if (b == null) return new Reply(404, "text/plain", new byte[0]);
            return new Reply(200, b.length > 1 && (b[0] & 0xff) == 0xFF ? "image/jpeg" : "image/png", b);
        });

        s.post("/api/v1/user/up_pwd", r -> {
            User u = user(r.need("uuid"));
            if (u.pwd == null || !u.pwd.equals(r.need("old"))) throw new Fail(1001, "原密码错误");
            u.pwd = AccountRoutes.password(r);
            return "修改成功";
        });

        // feedback is kept and written to the server's log
        s.post("/api/v1/user/feedback/([^/]+)", r -> {
            User u = user(r.group(1));
            String content = r.need("content"), contact = r.param("contact");
            Db.feedback.add(new String[]{u.uuid, content, contact});
            System.out.println("stub: feedback " + u.uuid + " contact=" + contact + "\n" + content);
            return "提交成功";
        });

        // the share task reads Db.User.share_days
        s.get("/api/share/([^/]+)", r -> {
            User u = user(r.group(1));
            u.share_days.add(Db.today());
            return "分享成功";
        });
    }

    static User user(String uuid) {
        User u = Db.userByUuid(uuid);
        if (u == null) throw new Fail(1008, "用户不存在");
        return u;
    }

    /** unix seconds (what MyDataActivity sends) or "yyyy-MM-dd" -> "yyyy-MM-dd" */
    static String birthday(String v) {
        v = v.trim();
        if (v.matches("-?\\d{1,12}")) return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(v) * 1000));
        if (v.matches("\\d{4}-\\d{2}-\\d{2}")) return v;
        throw new Fail(1000, "生日格式错误");
    }

}
