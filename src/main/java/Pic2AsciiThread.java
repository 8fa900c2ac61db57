/*
 * Runs resize, toAscii and writeAscii from Pic2AsciiDispatcher over its own slice of file names,
 * skipping files that fail to load.
 */
import java.awt.image.BufferedImage;

public class Pic2AsciiThread extends Thread{
    private String[] picArray;
    private int picArrayLength;
    
    /**
     * These fields hold only the current file's intermediate results, and each loop pass
     * overwrites them.
     */
    private BufferedImage image;
    private char[][] asciiArray;
    private String pic;

    public Pic2AsciiThread(String[] picArray) {
        this.picArray = picArray;
        this.picArrayLength = picArray.length;
    }

    @Override
    public void run() {
        super.run();
        for (int i = 0; i < picArrayLength; i++) {
            pic = picArray[i];
            image = Pic2AsciiDispatcher.resize(pic);
            if(image == null){
                continue;
            }
            asciiArray = Pic2AsciiDispatcher.toAscii(image);
            Pic2AsciiDispatcher.writeAscii(asciiArray,pic);
        }
        System.out.println("线程" + Thread.currentThread().getName() + "处理完毕");
    }
}
