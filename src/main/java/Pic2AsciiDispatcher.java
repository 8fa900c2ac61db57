/*
 * Converts JPG images in a source folder into text files of ASCII characters, one character per
 * pixel of a shrunken copy. main picks batch mode, where dispatchTask splits the file names into
 * slices for worker threads, or preview mode, which converts one randomly chosen file. Each
 * conversion runs resize, then toAscii, then writeAscii. The constructor stores source, target and
 * scale in static fields, so the static methods and every worker thread read the values set by the
 * most recently constructed dispatcher.
 */
import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

public class Pic2AsciiDispatcher {
    //原始文件夹
    public static String source = "";
    //输出文件夹
    public static String target = "";
    public static double scale = 0.1;
    //自定义ASCII字符表，字符表左边淡右边深，值可更改
    public static String charTable = "   ...',;:clodxkO0KXNWMMM";

    /**
     * These are computed once, when the class loads, from the initial table, so reassigning
     * charTable later leaves them unchanged.
     */
    public static char[] charTableArray = charTable.toCharArray();
    public static int charTableArrayLen = charTableArray.length;

    /**
     * Number of worker slices; dispatchTask lowers it to 1 when there are fewer files than
     * threads.
     */
    private int threadNum = 5;
    private int picArrayLength;

    public Pic2AsciiDispatcher(String source, String target, double scale) {
        this.source = source;
        this.target = target;
        this.scale = scale;
    }

    //用于分配线程任务
    public void dispatchTask(){
        //检查输出地址
        if(!checkTarget()){
            return;
        }

        String[] picArray = buildPicArray();
        picArrayLength = picArray.length;

        System.out.println("共有["+picArrayLength+"]个文件");
        System.out.println("开始将任务分配给["+threadNum+"]个线程");

        // Each slice holds picArrayLength / threadNum names, and the last slice also takes the
        // remainder: 12 files over 5 threads gives slices of 2, 2, 2, 2 and 4. With 3 files, one
        // thread takes all of them; with 0 files, one thread gets an empty slice.
        int preNum = picArrayLength / threadNum;
        if(preNum == 0){
            preNum = 1;
            threadNum = 1;
        }
        int start;
        int end;

        for (int i = 0; i < threadNum; i++){
            start = i * preNum;
            end = start + preNum;
            if(i+1 == threadNum){
                end = picArrayLength;
            }
            String[] subPicArray = Arrays.copyOfRange(picArray,start,end);

            Pic2AsciiThread thread = new Pic2AsciiThread(subPicArray);
            thread.setName("ASCII转化线程" + i);
            thread.start();
        }
    }

    //预览单个文件
    public void preview(){
        //检查输出地址
        if(!checkTarget()){
            return;
        }

        String[] picArray = buildPicArray();
        picArrayLength = picArray.length;

        if(picArrayLength == 0){
            System.out.println("共有[0]个文件");
            return;
        }
        Random random = new Random();
        int previewIndex = random.nextInt(picArrayLength);
        String previewPic = picArray[previewIndex];
        BufferedImage image = resize(previewPic);
        if(image == null){
            return;
        }
        char[][] asciiArray = toAscii(image);
        writeAscii(asciiArray,previewPic);

        System.out.println("预览文件["+source+"/"+ previewPic +"]转换完毕");

    }

    //从源文件夹建立图片名字符串数组
    public String[] buildPicArray(){
        if (source == null) {
            return new String[0];
        }
        File file = new File(source);
        if(file.isDirectory()){
            return file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matching ignores case and checks only the end of the name, so "a.JPG" is
                    // listed while "a.jpeg" is not.
                    return name.toLowerCase().endsWith("jpg");
                }
            });
        }else{
            System.out.println("源地址" + source +"不是文件夹");
            return new String[0];
        }
    }

    public boolean checkTarget(){
        File file = new File(target);
        if(file.exists()){
            //检测是否是文件夹
            if(file.isDirectory()){
                return true;
            }else {
                System.out.println("输出地址["+target+"]不是文件夹");
                return false;
            }

        }else {
            //若文件夹不存在，则创建
            file.mkdirs();
            return true;
        }
    }

    //调整图片压缩尺寸
    public static BufferedImage resize(String sourcePic) {
        BufferedImage bfedimage = null;
        try {
            bfedimage = ImageIO.read(new File(source+"/"+sourcePic));
            //不是可识别的图片时read返回null
            if(bfedimage == null){
                throw new IOException();
            }
        } catch (IOException e) {
            System.out.println("读取原始图片文件["+source+"/"+sourcePic + "]出现错误！");
            return null;
        }

        //写文件时为长方形，若要正方形可不除二，但文件会很大
        int w = (int)(bfedimage.getWidth() * scale);
        int h = (int)(bfedimage.getHeight()/2 * scale);

        //调整大小
        AffineTransform transform = new AffineTransform();
        transform.setToScale(scale,scale/2);
        AffineTransformOp ato = new AffineTransformOp(transform,null);

        BufferedImage image = new BufferedImage(w, h,
                        BufferedImage.TYPE_3BYTE_BGR);
        ato.filter(bfedimage,image);

        return image;
    }

    //将图片转换为ascii字符数组，按加权法转换为灰度
    public static char[][] toAscii(BufferedImage image){
        int width = image.getWidth();
        int height = image.getHeight();

        // Indexed [x][y], column first; writeAscii walks it back row by row.
        char[][] asciiArray = new char[width][height];

        for(int x = 0; x < width; x++){
            for(int y = 0; y < height; y++){
                // Alpha is dropped, and gray is a weighted sum of red, green and blue in the range
                // 0 to 255.
                Color color = new Color(image.getRGB(x, y));
                int gray = (int)(color.getRed()*0.3 + color.getGreen()*0.59 + color.getBlue()*0.11);
                // Maps 0..255 onto 0..charTableArrayLen-1. With 25 characters, gray 255 gives
                // (6375-1)/255 = 24 and gray 128 gives 3199/255 = 12. Gray 0 gives -1/255, which
                // Java truncates to 0.
                asciiArray[x][y] = charTableArray[(gray*charTableArrayLen-1)/255];
            }
        }
        return asciiArray;
    }

    //将字符写入文件
    public static void writeAscii(char[][] asciiArray,String targetPic){
        StringBuffer sb = new StringBuffer();
        int width = asciiArray.length;
        // Height is read from the first column, so the array needs at least one column.
        int height = asciiArray[0].length;

        for(int y = 0; y < height; y++){
            for(int x = 0; x < width; x++){
                sb.append(asciiArray[x][y]);
            }
            sb.append("\r\n");
        }

        // The full input name is kept with ".txt" appended, so "cat.jpg" becomes "cat.jpg.txt" in
        // the target folder; a write failure is printed, not thrown.
        try (FileWriter fw = new FileWriter(target + "/" + targetPic + ".txt")) {
            fw.write(sb.toString());
            fw.flush();
        } catch (Exception e) {
            System.out.println("写ASCII字符到文件["+target+"/"+targetPic+".txt]出现错误，请检查后重试！");
        }
    }

    public static void main(String[] args){

        // A mode flag must be followed by exactly three values: source folder, target folder and
        // scale. A scale that is not a valid double makes parseDouble throw NumberFormatException.
        if(args.length == 0 || "-help".equals(args[0])){
            System.out.println("用法1:-batch source[String], target[String], scale[double]");
            System.out.println("用法2:-preview source[String], target[String], scale[double]");
            return;
        }

        if ("-preview".equals(args[0])){
            if(args.length == 4){
                new Pic2AsciiDispatcher(args[1], args[2], Double.parseDouble(args[3])).preview();
            }else {
                System.out.println("参数个数不正确,检查参数");
            }
        }else if("-batch".equals(args[0])){

            if(args.length == 4){
                Pic2AsciiDispatcher dispatcher = new Pic2AsciiDispatcher(args[1], args[2], Double.parseDouble(args[3]));
                dispatcher.dispatchTask();
            }else {
                System.out.println("参数个数不正确,检查参数");
            }

        }else{
            System.out.println("程序无此种用法");
        }

    }
}
