/*
 * Runs IcyMetadataTask and SevenTask against a local server that answers one connection with
 * canned bytes, and checks what their listeners report. serve() starts a thread that stores the
 * request head in mRequest and then replies. The listeners append to mResults. awaitResults()
 * pumps the main looper until the expected number of results has arrived, so each test serves,
 * executes a task against that port, and then waits before reading mResults.
 */
package org.velreria.app08;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * IcyMetadataTask and SevenTask against a one-shot server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

    /**
     * This is written on the server thread and read on the test thread, hence volatile.
     */
    private volatile String mRequest;

    /**
     * Holds listener results in arrival order; awaitResults compares its size with the expected
     * count.
     */
    private final List<Object> mResults = new ArrayList<>();

    @Test
    public void icyTaskReadsStreamTitleFromFirstNonEmptyMetadataBlock() throws Exception {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // With icy-metaint 16, a length byte follows every 16 audio bytes, and the metadata block
        // after it is that byte times 16 long. So 0 marks an empty block and 2 marks a 32-byte
        // block.
        response.write(("HTTP/1.0 200 OK\r\nicy-name: Test Radio\r\nicy-metaint: 16\r\n\r\n").getBytes("ISO-8859-1"));
        response.write(new byte[16]);   // audio
        response.write(0);              // empty metadata block
        response.write(new byte[16]);
        response.write(2);              // 32 bytes of metadata
        byte[] meta = new byte[32];
        // The expected title keeps the doubled quote exactly as sent; the zero bytes after the
        // text pad the block out to 32.
        byte[] text = "StreamTitle='Art - It''s';".getBytes("UTF-8");
        System.arraycopy(text, 0, meta, 0, text.length);
        response.write(meta);
        String spec = "http://127.0.0.1:" + serve(response.toByteArray()) + "/stream";

        IcyMetadataTask task = new IcyMetadataTask(new IcyMetadataTask.OnCompletedListener() {
            @Override
            public void onCompleted(String title, String fallbackTitle) {
                mResults.add(title);
                mResults.add(fallbackTitle);
            }
        }, 5000);
        task.execute(spec);
        // getSpec() hands back the same URL string that was passed to execute().
        assertEquals(spec, task.getSpec());

        awaitResults(2);
        assertEquals("Art - It''s", mResults.get(0));
        // The second value, the fallback title, comes from the icy-name header.
        assertEquals("Test Radio", mResults.get(1));
        // The request head is the failure message, so a missing Icy-MetaData header shows what was
        // actually sent.
        assertTrue(mRequest, mRequest.contains("Icy-MetaData: 1"));
    }

    @Test
    public void sevenTaskFetchesAndParsesSevenHtmlOfTheStreamHost() throws Exception {
        String page = "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
                + "<html><body>5,1,10,100,4,128,Art &amp; Co - Song, Part 2</body></html>";
        int port = serve(page.getBytes("UTF-8"));

        // The ";stream.mp3" path is not requested; the task asks the same host and port for
        // /7.html, as the request check below shows.
        newSevenTask().execute("http://127.0.0.1:" + port + "/;stream.mp3");

        awaitResults(1);
        SevenData data = (SevenData) mResults.get(0);
        assertTrue(mRequest, mRequest.startsWith("GET /7.html "));
        assertTrue(mRequest, mRequest.contains("User-Agent: Mozilla/"));
        // The body's comma fields, read in order, are current listeners, status (1 here, online),
        // peak, max, unique listeners and bitrate. The rest, commas included and with &amp;
        // decoded, is the song title.
        assertEquals(5, data.getCurrentListeners());
        assertTrue(data.isStreamOnline());
        assertEquals(10, data.getPeakListeners());
        assertEquals(100, data.getMaxListeners());
        assertEquals(4, data.getUniqueListeners());
        assertEquals(128, data.getBitrate());
        assertEquals("Art & Co - Song, Part 2", data.getSongTitle());
    }

    @Test
    public void sevenTaskReportsBadSpecsAsNeverRetryThenCompletesEmpty() throws Exception {
        newSevenTask().execute("not a url");
        awaitResults(2);
        // A spec that is not a URL reports error type -1, and then onCompleted follows.
        assertEquals("not a url -1", mResults.get(0));
        assertSame(SevenData.emptyItem(), mResults.get(1));

        mResults.clear();
        String spec = "http://127.0.0.1:" + serve("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("UTF-8")) + "/";
        newSevenTask().execute(spec);
        awaitResults(2);
        // A 404 reply reports -3. Each failure ends with the shared SevenData.emptyItem()
        // instance, which assertSame checks by identity.
        assertEquals(spec + " -3", mResults.get(0));
        assertSame(SevenData.emptyItem(), mResults.get(1));
    }

    private SevenTask newSevenTask() {
        return new SevenTask(new SevenTask.Listener() {
            @Override
            public void onCompleted(SevenData sevenData) {
                mResults.add(sevenData);
            }

            @Override
            public void onError(String spec, int errorType) {
                mResults.add(spec + " " + errorType);
            }
        });
    }

    // Answers one connection with the given bytes and keeps the request head in mRequest.
    private int serve(final byte[] response) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Try-with-resources closes the client socket and the server after one exchange,
                // so each serve() call answers exactly one request.
                try (ServerSocket s = server; Socket socket = s.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    StringBuilder head = new StringBuilder();
                    String line;
                    // The head ends at the first empty line. ISO-8859-1 maps each byte to one
                    // char, so header bytes are read unchanged.
                    while ((null != (line = reader.readLine())) && !line.isEmpty()) {
                        head.append(line).append('\n');
                    }
                    // The head is stored before the reply is written, so it is already set by the
                    // time the task can report a result.
                    mRequest = head.toString();
                    socket.getOutputStream().write(response);
                    socket.getOutputStream().flush();
                } catch (IOException ignored) {
                    // The test fails on the missing result.
                }
            }
        });
        // As a daemon, a thread still blocked in accept() cannot keep the JVM alive after the
        // tests end.
        thread.setDaemon(true);
        thread.start();
        // The socket was bound by its constructor, so the port is valid before the thread accepts.
        return server.getLocalPort();
    }

    // Runs the main looper until the background task has posted its results.
    private void awaitResults(int count) throws InterruptedException {
        // Ten-second deadline. Each round runs the work posted to the main looper, then sleeps 10
        // ms to give the background thread time.
        long end = System.currentTimeMillis() + 10000;
        while ((mResults.size() < count) && (System.currentTimeMillis() < end)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The loop also stops once the count is exceeded; printing the list as the message shows
        // every result that arrived.
        assertEquals(mResults.toString(), count, mResults.size());
    }
}
