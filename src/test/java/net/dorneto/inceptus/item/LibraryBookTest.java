/*
 * Tests how LibraryBook entries from a mod's books.json are loaded and used: remote content
 * replacing the local text, key-name placeholders filled from an engine's bindings and gamepads,
 * and conversion into an inventory item and a paged screen. Before any test asks Assets for the
 * registry, the setup points inceptus.dir at a temporary folder and writes
 * mods/library/data/books.json there. A local HTTP server answers "/ok" with 200 and every other
 * path with 404. It counts the requests it has answered so the fetch test can wait for both
 * background fetches.
 */
package net.dorneto.inceptus.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import assets.Assets;

import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;

import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.frontend.AWTGameControls;
import net.dorneto.inceptus.layer.PagerLayer;
import net.dorneto.inceptus.util.Key;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryBookTest {
    @ClassRule
    public static TemporaryFolder gameDir = new TemporaryFolder();

    private static HttpServer server;
    private static final AtomicInteger requests = new AtomicInteger();

    @BeforeClass
    public static void serveBooks() throws Exception {
        System.setProperty("inceptus.dir", gameDir.getRoot().getPath());
        // Port 0 lets the system pick a free port, read back below to build the URLs; backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only book 1's URL ends in "/ok", so book 2's "/missing" gets a 404 with the body
            // "gone".
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            byte[] body = (ok ? "Fetched {MAP}\nsecond line" : "gone").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            // The count rises only after the body is written and the stream closed, so reaching 2
            // means both answers were sent.
            requests.incrementAndGet();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        File data = new File(gameDir.getRoot(), "mods/library/data");
        data.mkdirs();
        // Book 1 has local content and a working URL, book 2 has placeholders (one not a key name)
        // and a failing URL, and book 3 has no URL but 30 lines. The Java text "line\\n" puts a
        // backslash-n into the JSON, which the parser reads as a newline.
        Files.writeString(new File(data, "books.json").toPath(), "{\"books\": ["
                + "{\"id\": 1, \"title\": \"Press {MAP}\", \"author\": \"Ann\", \"content\": \"Own\", \"contentURL\": \"" + url + "/ok\"},"
                + "{\"id\": 2, \"title\": \"Kept\", \"content\": \"Own {ACTION_SWORD} {NOT_A_KEY}\", \"contentURL\": \"" + url + "/missing\"},"
                + "{\"id\": 3, \"title\": \"Long\", \"content\": \"" + "line\\n".repeat(30) + "\"}]}");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static LibraryBook book(int id) {
        return Assets.getInstance().getRegistry(LibraryBookRegistry.class).get(id);
    }

    @Test
    public void contentIsReplacedOnlyByAnOkAnswer() throws Exception {
        LibraryBook fetched = book(1);
        // Polls at most 100 times at 50 ms, about five seconds, until both URLs were requested; a
        // timeout is not an error here, and the assertions below decide.
        for (int i = 0; i < 100 && requests.get() < 2; i++)
            Thread.sleep(50);
        // The server side has finished, but the fetching side may still be applying the response,
        // hence the fixed pause.
        Thread.sleep(300);
        assertEquals("Fetched {MAP}\nsecond line", fetched.getContent());
        // A 404 leaves the local content untouched, and the body "gone" never shows up.
        assertEquals("Own {ACTION_SWORD} {NOT_A_KEY}", book(2).getContent());
    }

    @Test
    public void keyNamesAreSubstitutedOnlyWithAnEngine() {
        AWTGameControls controls = new AWTGameControls(new JPanel());
        GameEngine engine = new GameEngine(controls, new GameConfig());
        LibraryBook book = book(2);
        // Without an engine, placeholders stay verbatim; the first element is empty because book 2
        // has no author.
        assertEquals(List.of("", "Own {ACTION_SWORD} {NOT_A_KEY}"), book.getElements(null));
        // With an engine, {ACTION_SWORD} becomes the name of its default keyboard binding, while
        // {NOT_A_KEY} is not a key and is kept as written.
        assertEquals(List.of("", "Own O {NOT_A_KEY}"), book.getElements(engine));
        assertEquals("Press {MAP}", book(1).getTitle(null));
        assertEquals("Press M", book(1).getTitle(engine));
        assertEquals("Author(s): Ann", book(1).getElements(engine).get(0));

        // A gamepad in use names its buttons instead.
        controls.getGamepads().set(0, (IGameControls.IGamepad) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IGameControls.IGamepad.class }, (proxy, method, args) -> {
                    // The proxy acts as an attached, active pad that names only ACTION_SWORD, so
                    // MAP still falls back to its keyboard name at the last assertion.
                    switch (method.getName()) {
                        case "isAttached": return true;
                        case "isInactive": return false;
                        case "getButtonName": return args[0] == Key.ACTION_SWORD ? "A" : null;
                        default: return null;
                    }
                }));
        assertEquals("Own A {NOT_A_KEY}", book.getElements(engine).get(1));
        assertEquals("Press M", book(1).getTitle(engine));
    }

    @Test
    public void bookBecomesAnItemAndAPagerScreen() {
        LibraryBook book = book(3);
        GameItem item = book.asItem();
        assertEquals("LIBRARY_BOOK", item.id());
        assertEquals("Library book", item.getName());
        // The item's modifier holds the very LibraryBook it was made from, not a copy.
        assertSame(book, ((LibraryBook.Modifier) item.getModifier()).getBook());

        GameEngine engine = new GameEngine(new AWTGameControls(new JPanel()), new GameConfig());
        PagerLayer pager = new PagerLayer(engine, book.asPageable(engine));
        engine.pushLayer(pager);
        Graphics2D g = new BufferedImage(640, 352, BufferedImage.TYPE_INT_RGB).createGraphics();
        pager.draw(g, 640, 352);
        engine.onKeyDown(Key.MENU_RIGHT, 0);
        engine.onKeyDown(Key.MENU_RIGHT, 0);
        engine.onKeyDown(Key.MENU_RIGHT, 0);
        assertEquals(2, pager.getPage());
        // CANCEL2 closes the pager, and since it was the only layer pushed, no layer remains.
        engine.onKeyDown(Key.CANCEL2, 0);
        assertEquals(null, engine.getTopLayer());
    }
}
