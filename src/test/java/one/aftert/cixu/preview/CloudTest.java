/*
 * Tests the cloud session bridge: login through the password dialog, which requests may pass and
 * the replies they get, logout, 401 and forgetLogin wiping the stored session, fetching the
 * reading pack with its manifest checks, and import and export through the document pickers.
 * login() and reply() are shared with the audio and background tests. fake() points the
 * cixu.server property at a local HttpServer that serves fixed bodies by path, so a manifest and
 * its pack can be made to disagree; stopFake stops it after each test.
 */
package one.aftert.cixu.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import one.aftert.cixu.preview.stubs.CloudServer;
import one.aftert.cixu.preview.stubs.Phone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private HttpServer fake;

    /** Each test's launch points the setting at the stand-in server again; only the fake is stopped here. */
    @After public void stopFake() {
        if (fake != null) fake.stop(0);
    }

    static void login(Phone phone, String password) throws Exception {
        phone.call("loginSync");
        // The password goes into the dialog's input before its positive button is pressed;
        // onCloudLogin shows that the login reached the page.
        phone.press(phone.awaitDialog("连接词序云端"), DialogInterface.BUTTON_POSITIVE, password);
        phone.await("onCloudLogin");
    }

    static JSONObject reply(Phone phone, String id) throws Exception {
        // Only reply scripts for this id are matched, so replies to other ids cannot be mistaken
        // for this one.
        String script = phone.await("onCloudReply?.(\"" + id + "\",");
        // The split limit of 3 splits on the first two commas only, so parts[1] is the status and
        // parts[2] is the quoted body plus the closing ')', even when the body holds commas.
        String[] parts = script.split(",", 3);
        // The ')' is dropped and the quoted body is wrapped as {"b":...}, so JSONObject undoes the
        // string escaping before the body itself is parsed as an object.
        String body = new JSONObject("{\"b\":" + parts[2].substring(0, parts[2].length() - 1) + "}").getString("b");
        return new JSONObject().put("status", Integer.parseInt(parts[1])).put("body", new JSONObject(body));
    }

    /** Serves fixed replies by path, to play a server whose data disagrees with itself. */
    private void fake(Map<String, String> replies, int delay) throws Exception {
        // Port 0 lets the system choose a free port, which is then read back for the server
        // property.
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            String body = replies.get(exchange.getRequestURI().getPath());
            // The delay is applied before replying, so a request can be kept in flight on purpose.
            try { Thread.sleep(delay); } catch (InterruptedException ignored) {}
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A path not in the map gets 401 with no body; a length of -1 tells HttpServer to send
            // no body.
            exchange.sendResponseHeaders(body == null ? 401 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        System.setProperty("cixu.server", "http://127.0.0.1:" + fake.getAddress().getPort());
    }

    @Test
    public void loginIsStoredForTheNextLaunch() throws Exception {
        Phone phone = Phone.launch();
        login(phone, "login-pass");
        phone.call("cloudRequest", "1", "/api/me", "GET", "");
        String account = reply(phone, "1").getJSONObject("body").getString("account_id");
        // An account id is "u_" followed by 64 lowercase hex digits.
        assertTrue(account.matches("u_[a-f0-9]{64}"));
        phone.controller.pause().stop().destroy();

        // The new launch reads the stored session, so the same account answers without another
        // login.
        Phone next = Phone.launch();
        next.call("cloudRequest", "2", "/api/me", "GET", "");
        assertEquals(account, reply(next, "2").getJSONObject("body").getString("account_id"));
    }

    @Test
    public void loginRefusesBlankAndReportsFailure() throws Exception {
        Phone phone = Phone.launch();
        phone.call("loginSync");
        // A password of blanks only is refused before any request is made.
        phone.press(phone.awaitDialog("连接词序云端"), DialogInterface.BUTTON_POSITIVE, "   ");
        phone.awaitToast("请输入有效口令");
        // With the server unreachable, login ends in a failure toast and never calls onCloudLogin.
        System.setProperty("cixu.server", "http://127.0.0.1:1");
        phone.call("loginSync");
        phone.press(phone.awaitDialog("连接词序云端"), DialogInterface.BUTTON_POSITIVE, "some-pass");
        phone.awaitToast("登录未完成");
        assertFalse(phone.scripts.toString().contains("onCloudLogin"));
    }

    @Test
    public void cloudRequestsReachThePage() throws Exception {
        Phone phone = Phone.launch();
        login(phone, "requests-pass");
        phone.call("cloudRequest", "1", "/api/english-sync", "POST", "{\"words\":[{\"text\":\"apple\",\"accent\":\"en-US\"}]}");
        phone.call("cloudRequest", "2", "/api/english-sync", "GET", "");
        // The word POSTed to english-sync comes back from the GET.
        assertEquals("apple", reply(phone, "2").getJSONObject("body").getJSONArray("words").getJSONObject(0).getString("text"));
        phone.call("cloudRequest", "3", "/api/wordbook", "POST", "{\"words\":[\"study\"]}");
        assertEquals("study", reply(phone, "3").getJSONObject("body").getJSONArray("words").getString(0));
        phone.call("cloudRequest", "4", "/api/english-content/manifest", "GET", "");
        assertEquals(1, reply(phone, "4").getJSONObject("body").getInt("schema_version"));
        phone.call("cloudRequest", "5", "/api/english-content", "GET", "");
        assertEquals(200, reply(phone, "5").getInt("status"));
        phone.call("cloudRequest", "6", "/api/dictionary?q=well-being", "GET", "");
        assertEquals(200, reply(phone, "6").getInt("status"));
        // An unknown dictionary word gives 404, and the reply is still passed on to the page.
        phone.call("cloudRequest", "7", "/api/dictionary?q=zzz", "GET", "");
        assertEquals(404, reply(phone, "7").getInt("status"));
        // Off the lists, or without a body: no reply at all.
        phone.call("cloudRequest", "8", "/api/reading-library", "GET", "");
        phone.call("cloudRequest", "9", "/api/me", "DELETE", "");
        phone.call("cloudRequest", "10", "/api/me", "GET", null);
        phone.call("cloudRequest", "11", "/api/dictionary?q=1st", "GET", "");
        phone.call("cloudRequest", "12", "/api/me", "GET", "");
        // The check for 8 to 11 runs only after 12 has been answered.
        reply(phone, "12");
        for (String id : new String[] {"8", "9", "10", "11"}) assertFalse(phone.scripts.toString().contains("(\"" + id + "\","));

        System.setProperty("cixu.server", "http://127.0.0.1:1");
        phone.call("cloudRequest", "13", "/api/me", "GET", "");
        // A request that cannot reach the server is answered with status 503.
        assertEquals(503, reply(phone, "13").getInt("status"));
    }

    @Test
    public void logoutAnd401WipeTheSession() throws Exception {
        Phone first = Phone.launch();
        login(first, "logout-pass");
        // Both pages read the same "cloud-session" preferences, so a wipe from either shows here.
        android.content.SharedPreferences stored = first.activity.getSharedPreferences("cloud-session", 0);
        Phone second = Phone.launch();
        second.call("cloudRequest", "1", "/api/logout", "POST", "{}");
        assertEquals(200, reply(second, "1").getInt("status"));
        assertNull(stored.getString("body", null));
        // A new login is stored; the first page still holds the ended session, and its 401 wipes both.
        login(second, "logout-pass");
        first.call("cloudRequest", "3", "/api/me", "GET", "");
        assertEquals(401, reply(first, "3").getInt("status"));
        assertNull(stored.getString("body", null));
        // With the session gone, updateReadings asks for a login again.
        first.call("updateReadings");
        first.awaitDialog("连接词序云端");
    }

    @Test
    public void forgetLoginClearsMemoryAndStorage() throws Exception {
        Phone phone = Phone.launch();
        login(phone, "forget-pass");
        phone.call("forgetLogin");
        phone.awaitToast("云端会话已清除");
        phone.call("cloudRequest", "1", "/api/me", "GET", "");
        // The 401 here and after the relaunch shows that the session was cleared both in memory
        // and in storage.
        assertEquals(401, reply(phone, "1").getInt("status"));
        Phone next = Phone.launch();
        next.call("cloudRequest", "2", "/api/me", "GET", "");
        assertEquals(401, reply(next, "2").getInt("status"));
    }

    @Test
    public void updateReadingsHandsTheCloudPackToThePage() throws Exception {
        Phone phone = Phone.launch();
        phone.call("updateReadings");
        phone.awaitDialog("连接词序云端");
        login(phone, "readings-pass");
        phone.call("updateReadings");
        String pack = phone.await("onNativeReadingPack");
        // A pack from the cloud reaches onNativeReadingPack with true as its last argument; an
        // imported file gets false.
        assertTrue(pack.contains("\"library_version\":\"2026.12.1\"") && pack.endsWith(",true)"));
    }

    @Test
    public void updateReadingsRefusesPacksThatDisagree() throws Exception {
        Phone phone = Phone.launch();
        login(phone, "refuse-pass");
        String pack = "{\"library_version\":\"v1\",\"items\":[]}";
        String sha = CloudServer.sha256(pack.getBytes(StandardCharsets.UTF_8));
        // pack.length() equals its UTF-8 byte count because the pack is ASCII. The cases are: an
        // unsupported schema_version of 2, a digest taken over the pack plus a space, a byte count
        // one too high, and a library_version that differs from the pack's own.
        String[][] cases = {
                {"{\"schema_version\":2,\"library_version\":\"v1\",\"bytes\":" + pack.length() + ",\"sha256\":\"" + sha + "\"}", "阅读数据格式需要新版APP"},
                {"{\"schema_version\":1,\"library_version\":\"v1\",\"bytes\":" + pack.length() + ",\"sha256\":\"" + CloudServer.sha256((pack + " ").getBytes(StandardCharsets.UTF_8)) + "\"}", "校验未通过"},
                {"{\"schema_version\":1,\"library_version\":\"v1\",\"bytes\":" + (pack.length() + 1) + ",\"sha256\":\"" + sha + "\"}", "校验未通过"},
                {"{\"schema_version\":1,\"library_version\":\"v2\",\"bytes\":" + pack.length() + ",\"sha256\":\"" + sha + "\"}", "内容版本不一致"},
        };
        for (String[] item : cases) {
            fake(Map.of("/kaoyan/api/reading-library/manifest", item[0], "/kaoyan/api/reading-library", pack), 0);
            // Cases 2 and 3 end in the same message: each waits for its own, and for its fetch to end.
            phone.scripts.clear();
            phone.call("updateReadings");
            phone.await(item[1]);
            // Polls the private fetching flag until it is false, so the next case's fake server is
            // not started while this fetch is still running.
            phone.waitFor(() -> ReflectionHelpers.<Boolean>getField(phone.activity, "fetching") ? null : "", "fetch end");
            fake.stop(0);
        }
        // Every path now gets 401 after 300 ms: the second call meets the first still running, and
        // the 401 ends in the expired-login message with no pack.
        fake(Map.of(), 300);
        phone.call("updateReadings");
        phone.call("updateReadings");
        phone.awaitToast("阅读更新正在进行");
        phone.await("登录已过期");
        assertFalse(phone.scripts.toString().contains("onNativeReadingPack"));
    }

    @Test
    public void importAndExportGoThroughThePickers() throws Exception {
        Phone phone = Phone.launch();
        File pack = File.createTempFile("pack", ".json");
        Files.write(pack.toPath(), "{\"title\":\"本地\",\"items\":[1]}".getBytes(StandardCharsets.UTF_8));
        // The import starts an ACTION_OPEN_DOCUMENT picker and delivers the chosen file to the
        // page.
        phone.call("importReadingPack");
        Intent open = phone.nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        phone.pick(open, pack);
        assertTrue(phone.await("onNativeReadingPack").endsWith(",false)"));

        // A file that is not JSON ends in the failed-file-operation toast.
        Files.write(pack.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        phone.call("importReadingPack");
        phone.pick(phone.nextStarted(), pack);
        phone.awaitToast("文件操作未完成");

        File target = File.createTempFile("export", ".json");
        String records = "{\"words\":[{\"text\":\"apple\",\"accent\":\"en-GB\"}]}";
        phone.call("exportProgress", records);
        Intent create = phone.nextStarted();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        phone.pick(create, target);
        phone.awaitToast("手机记录已导出");
        assertEquals(records, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        // Broken JSON is refused before any picker starts.
        phone.call("exportProgress", "{broken");
        assertNull(phone.nextStarted());
        File untouched = new File(target.getParent(), "untouched-" + System.nanoTime() + ".json");
        phone.call("exportProgress", records);
        Intent again = phone.nextStarted();
        // The first pick passes null, and picking a file afterwards on the same intent writes
        // nothing to it.
        phone.pick(again, null);
        phone.pick(again, untouched);
        // The sleep and idle give any late write time to land before the file is checked.
        Thread.sleep(300);
        phone.idle();
        assertFalse(untouched.exists() && untouched.length() > 0);
    }
}
