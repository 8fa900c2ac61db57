/*
 * Exercises the command-line entry point of Pic2AsciiDispatcher end to end by capturing what it
 * prints and inspecting the text files it writes. Each test builds solid-colour JPEG pictures in a
 * temporary folder with picture, runs main through run, then checks the printed messages and the
 * target folder's contents or sorted listing. Before restoring System.out, run joins each live
 * thread whose name starts with the converter-thread prefix, so batch results are complete before
 * any assertion runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Pic2AsciiDispatcherTest {
    /**
     * Gives each test a fresh root that is deleted afterwards, so folder names like "source" can
     * repeat across tests but not within one.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    //运行main并返回其输出，-batch时等待所有转化线程结束
    private String run(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush plus UTF-8 encoding lets the bytes decoded at the end round-trip the Chinese
        // messages.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Pic2AsciiDispatcher.main(args);
            // Batch conversion keeps running on worker threads after main returns, so joining them
            // stops late messages or files from racing the assertions; threads already finished
            // are absent from this snapshot and need no wait.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("ASCII转化线程")) {
                    thread.join();
                }
            }
        } finally {
            // Restoring in finally keeps output from staying captured if main throws.
            System.setOut(original);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void picture(File dir, String name, Color color) throws Exception {
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 240, 160);
        g.dispose();
        // ImageIO.write returns false when no writer handles the format, so the assertion catches
        // a picture that was silently never written.
        assertTrue(ImageIO.write(image, "jpg", new File(dir, name)));
    }

    private String[] sorted(File dir) {
        // The order of list() is unspecified, so names are sorted before comparison.
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void usagePrintsBothLines() throws Exception {
        // Both an empty argument list and -help must print the two usage lines.
        for (String[] args : new String[][]{{}, {"-help"}}) {
            String out = run(args);
            assertTrue(out, out.contains("用法1:-batch source[String], target[String], scale[double]"));
            assertTrue(out, out.contains("用法2:-preview source[String], target[String], scale[double]"));
        }
    }

    @Test
    public void previewConvertsOnePictureIntoNewTarget() throws Exception {
        File source = tmp.newFolder("source");
        picture(source, "white.jpg", Color.WHITE);
        picture(source, "black.jpg", Color.BLACK);
        // The target folder is not created here, so the test relies on preview creating it.
        File target = new File(tmp.getRoot(), "target");

        String out = run("-preview", source.getPath(), target.getPath(), "0.1");

        String[] written = target.list();
        assertEquals(1, written.length);
        String name = written[0];
        // Preview converts a single picture and which one is not fixed, so either name is accepted
        // and the expected character follows from it.
        assertTrue(name, name.equals("white.jpg.txt") || name.equals("black.jpg.txt"));
        // The expected path joins folder and file with "/".
        assertTrue(out, out.contains("预览文件[" + source.getPath() + "/" + name.replace(".txt", "") + "]转换完毕"));
        char expected = name.startsWith("white") ? 'M' : ' ';
        String text = new String(Files.readAllBytes(new File(target, name).toPath()), StandardCharsets.UTF_8);
        String[] lines = text.split("\r\n");
        // For a 240x160 picture at scale 0.1 the test expects 24 characters per line (240 × 0.1)
        // and 8 lines, half of 160 × 0.1 = 16; white should map to 'M' and black to spaces.
        assertEquals(8, lines.length);
        for (String line : lines) {
            assertEquals(24, line.length());
            for (char c : line.toCharArray()) {
                assertEquals(expected, c);
            }
        }
    }

    @Test
    public void batchConvertsEveryJpgOverThreads() throws Exception {
        File source = tmp.newFolder("source");
        for (int i = 1; i <= 6; i++) {
            picture(source, "p" + i + ".jpg", Color.GRAY);
        }
        // p7.JPG checks that the extension match ignores case, while other.jpeg and note.txt must
        // be skipped.
        picture(source, "p7.JPG", Color.GRAY);
        picture(source, "other.jpeg", Color.GRAY);
        Files.write(new File(source, "note.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        File target = tmp.newFolder("target");

        String out = run("-batch", source.getPath(), target.getPath(), "0.1");

        // A count of 7 means the six .jpg files plus p7.JPG.
        assertTrue(out, out.contains("共有[7]个文件"));
        // A thread with suffix 4 finishing implies the seven files were spread over at least five
        // threads.
        assertTrue(out, out.contains("线程ASCII转化线程4处理完毕"));
        assertEquals(Arrays.asList("p1.jpg.txt", "p2.jpg.txt", "p3.jpg.txt", "p4.jpg.txt",
                "p5.jpg.txt", "p6.jpg.txt", "p7.JPG.txt"), Arrays.asList(sorted(target)));

        //文件数少于线程数时由一个线程处理
        File fewSource = tmp.newFolder("few");
        picture(fewSource, "a.jpg", Color.WHITE);
        picture(fewSource, "b.jpg", Color.BLACK);
        File fewTarget = tmp.newFolder("fewTarget");
        run("-batch", fewSource.getPath(), fewTarget.getPath(), "0.1");
        assertEquals(Arrays.asList("a.jpg.txt", "b.jpg.txt"), Arrays.asList(sorted(fewTarget)));

        //无法读取的图片被跳过，线程继续处理其余文件
        File badSource = tmp.newFolder("bad");
        // bad.jpg holds a single byte that is not an image.
        Files.write(new File(badSource, "bad.jpg").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        picture(badSource, "good.jpg", Color.WHITE);
        File badTarget = tmp.newFolder("badTarget");
        out = run("-batch", badSource.getPath(), badTarget.getPath(), "0.1");
        assertTrue(out, out.contains("读取原始图片文件[" + badSource.getPath() + "/bad.jpg]出现错误！"));
        assertTrue(out, out.contains("线程ASCII转化线程0处理完毕"));
        assertEquals(Arrays.asList("good.jpg.txt"), Arrays.asList(sorted(badTarget)));
    }

    @Test
    public void errorPathsPrintTheirMessages() throws Exception {
        assertTrue(run("-batch", "a", "b").contains("参数个数不正确,检查参数"));
        assertTrue(run("-preview", "a", "b").contains("参数个数不正确,检查参数"));
        assertTrue(run("-convert", "a", "b", "0.1").contains("程序无此种用法"));

        File source = tmp.newFolder("source");
        picture(source, "a.jpg", Color.WHITE);
        File targetFile = tmp.newFile("target");
        String out = run("-batch", source.getPath(), targetFile.getPath(), "0.1");
        assertTrue(out, out.contains("输出地址[" + targetFile.getPath() + "]不是文件夹"));
        // No count is printed, so the run stops before scanning the source; the target file stays
        // empty and the source is unchanged.
        assertFalse(out, out.contains("共有"));
        assertEquals(0, targetFile.length());
        assertEquals(Arrays.asList("a.jpg"), Arrays.asList(source.list()));

        File missing = new File(tmp.getRoot(), "missing");
        File target = tmp.newFolder("out");
        out = run("-batch", missing.getPath(), target.getPath(), "0.1");
        assertTrue(out, out.contains("源地址" + missing.getPath() + "不是文件夹"));
        // A missing source still reports zero files and writes nothing.
        assertTrue(out, out.contains("共有[0]个文件"));
        assertEquals(0, target.list().length);
    }
}
