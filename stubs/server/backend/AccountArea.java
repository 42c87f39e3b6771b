// Part of the stand-in for the app's backend server (see BackendServer): accounts and SMS codes.
// Users live in memory; an SMS code is generated per phone, printed on the console (which stands in
// for the SMS) and is valid for five minutes, once.
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class AccountArea {
    static final long CODE_LIFETIME_MS = 5 * 60 * 1000;

    /** A user as the server keeps it: the JSON the app reads, plus what only the server knows. */
    public static class Account {
        public final JsonObject user = new JsonObject();
        String password;
        String chatPassword;
        String thirdPartyKey;

        long id() {
            return user.get("updateTime").getAsLong();
        }

        String get(String field) {
            return user.has(field) && !user.get(field).isJsonNull() ? user.get(field).getAsString() : null;
        }
    }

    private static class Code {
        final String code;
        final long expiresAt;

        Code(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 10001;
    /** The clock, in ms; tests may move it on to let codes expire. */
    public long now = -1;

    void register(BackendServer server) {
        server.handle("account/sendCode", r -> sendCode(BackendServer.text(r, "phone")));
        server.handle("account/phoneLogin", r -> phoneLogin(BackendServer.text(r, "phone"), BackendServer.text(r, "code")));
        server.handle("account/login", r -> login(BackendServer.text(r, "account"), BackendServer.text(r, "password")));
        server.handle("account/thirdLogin", this::thirdLogin);
        server.handle("account/register", this::register);
        server.handle("account/phoneRegister", r -> phoneRegister(BackendServer.text(r, "phone"), BackendServer.text(r, "code"), BackendServer.text(r, "password")));
        server.handle("account/bindPhone", r -> bindPhone(r.get("userId").getAsLong(), BackendServer.text(r, "phone"), BackendServer.text(r, "code")));
        server.handle("account/changePassword", r -> changePassword(r.get("userId").getAsLong(),
                BackendServer.text(r, "oldPassword"), BackendServer.text(r, "newPassword")));
        server.handle("account/logout", r -> null);
    }

    long time() {
        return now >= 0 ? now : System.currentTimeMillis();
    }

    /** The last code sent to a phone (what the user reads from the SMS), or null. */
    public synchronized String lastCode(String phone) {
        Code code = codes.get(phone);
        return code == null ? null : code.code;
    }

    Object sendCode(String phone) throws BackendServer.Refused {
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new BackendServer.Refused(1, "手机号码格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (this) {
            codes.put(phone, new Code(code, time() + CODE_LIFETIME_MS));
        }
        System.out.println("[SMS to " + phone + "] 验证码 " + code);
        return null;
    }

    private void checkCode(String phone, String code) throws BackendServer.Refused {
        Code sent = codes.get(phone);
        if (sent == null || code == null || !sent.code.equals(code)) {
            throw new BackendServer.Refused(2, "验证码错误");
        }
        if (time() > sent.expiresAt) {
            codes.remove(phone);
            throw new BackendServer.Refused(3, "验证码已过期");
        }
        codes.remove(phone);
    }

    Object phoneLogin(String phone, String code) throws BackendServer.Refused {
        checkCode(phone, code);
        Account account = findBy("city", phone);
        if (account == null) {
            account = create("骑友" + phone.substring(phone.length() - 4), phone);
        }
        return reply(account);
    }

    Object login(String name, String password) throws BackendServer.Refused {
        Account account = name == null ? null : findBy("avatar", name);
        if (account == null && name != null) {
            account = findBy("city", name);
        }
        if (account == null || account.password == null || !account.password.equals(password)) {
            throw new BackendServer.Refused(4, "账号或密码错误");
        }
        return reply(account);
    }

    Object thirdLogin(JsonObject request) {
        String key = BackendServer.text(request, "platform") + ":" + BackendServer.text(request, "openId");
        Account account = null;
        for (Account a : accounts.values()) {
            if (key.equals(a.thirdPartyKey)) {
                account = a;
            }
        }
        if (account == null) {
            account = create(BackendServer.text(request, "nickname"), "0");
            account.thirdPartyKey = key;
            account.user.addProperty("email", BackendServer.text(request, "iconUrl"));
            account.user.addProperty("token", BackendServer.text(request, "city"));
            account.user.addProperty("gender", request.get("gender").getAsInt());
        }
        return reply(account);
    }

    Object register(JsonObject request) throws BackendServer.Refused {
        JsonObject user = request.getAsJsonObject("user");
        String email = BackendServer.text(user, "avatar");
        String password = BackendServer.text(request, "password");
        if (email == null || !email.contains("@")) {
            throw new BackendServer.Refused(5, "邮箱格式不正确");
        }
        if (password == null || password.length() < 6) {
            throw new BackendServer.Refused(6, "密码不能少于6位");
        }
        if (findBy("avatar", email) != null) {
            throw new BackendServer.Refused(7, "该邮箱已注册");
        }
        Account account = create(BackendServer.text(user, "name"), "0");
        account.user.addProperty("avatar", email);
        if (user.has("gender")) {
            account.user.addProperty("gender", user.get("gender").getAsInt());
        }
        account.password = password;
        return account.user;
    }

    Object phoneRegister(String phone, String code, String password) throws BackendServer.Refused {
        if (findBy("city", String.valueOf(phone)) != null) {
            throw new BackendServer.Refused(11, "该手机号已注册");
        }
        if (password == null || password.length() < 6) {
            throw new BackendServer.Refused(6, "密码不能少于6位");
        }
        checkCode(phone, code);
        Account account = create("骑友" + phone.substring(phone.length() - 4), phone);
        account.password = password;
        return account.user;
    }

    Object bindPhone(long userId, String phone, String code) throws BackendServer.Refused {
        Account account = require(userId);
        checkCode(phone, code);
        Account holder = findBy("city", phone);
        if (holder != null && holder != account) {
            throw new BackendServer.Refused(8, "该手机号已绑定其他账号");
        }
        account.user.addProperty("city", phone);
        return null;
    }

    Object changePassword(long userId, String oldPassword, String newPassword) throws BackendServer.Refused {
        Account account = require(userId);
        if (account.password != null && !account.password.equals(oldPassword)) {
            throw new BackendServer.Refused(9, "原密码错误");
        }
        if (newPassword == null || newPassword.length() < 6) {
            throw new BackendServer.Refused(6, "密码不能少于6位");
        }
        account.password = newPassword;
        return null;
    }

    Account require(long userId) throws BackendServer.Refused {
        Account account = accounts.get(userId);
        if (account == null) {
            throw new BackendServer.Refused(10, "用户不存在");
        }
        return account;
    }

    Account findBy(String field, String value) {
        for (Account account : accounts.values()) {
            if (value.equalsIgnoreCase(String.valueOf(account.get(field)))) {
                return account;
            }
        }
        return null;
    }

    /** A new user; phone is the phone-binding marker ("0" = none bound). */
    Account create(String name, String phone) {
        Account account = new Account();
        long id = nextId++;
        account.user.addProperty("id", id);
        account.user.addProperty("updateTime", id);
        account.user.addProperty("lastLoginTime", id + 3180000L);
        account.user.addProperty("name", name == null || name.isEmpty() ? "骑友" + id : name);
        account.user.addProperty("remark", "X318U" + id);
        account.user.addProperty("city", phone);
        account.user.addProperty("gender", 1);
        account.chatPassword = Long.toHexString(random.nextLong());
        accounts.put(id, account);
        return account;
    }

    private static Map<String, Object> reply(Account account) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("user", account.user);
        reply.put("chatPassword", account.chatPassword);
        return reply;
    }
}
