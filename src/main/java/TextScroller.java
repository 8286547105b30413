/*
 * Lays out and draws text in a fixed box: setContent sizes the box, computes lines per page and
 * wraps the string by pixel width, then paint is called once per frame. Mode 0 shows one page at
 * scrollOffset; mode 1 shows a page, steps down a line every 25 calls until the last page, then
 * finishes after a pause; mode 2 reveals one character every second call and turns a full page
 * after a pause. tick counts paint calls, so the timings follow the caller's frame rate. Once
 * finished, modes 1 and 2 draw nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextScroller {

    /**
     * Set by the constructor, so getInstance hands back the first object made.
     */
    public static TextScroller instance = null;

    private int width;

    private int height;

    private int linesPerPage;

    private int totalLines;

    private int scrollOffset;

    /**
     * Characters of line lineIndex revealed so far in mode 2.
     */
    private int charIndex;

    /**
     * Line being revealed in mode 2; lines above it on the page are drawn in full.
     */
    private int lineIndex;

    private Font font;

    private String[] lines;

    private int mode;

    private boolean finished;

    // 定时控制
    int tick;

    private TextScroller() {
        instance = this;
    }

    public static TextScroller getInstance() {
        if (instance == null) {
            return new TextScroller();
        } else {
            return instance;
        }
    }

    public void setWidth(int w) {
        width = w;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int h) {
        height = h;
    }

    public int getHeight() {
        return height;
    }

    public void setLinesPerPage(int l) {
        linesPerPage = l;
    }

    public int getLinesPerPage() {
        return linesPerPage;
    }

    public void setTotalLines(int l) {
        totalLines = l;
    }

    public int getTotalLines() {
        return totalLines;
    }

    public void setFont(Font f) {
        font = f;
    }

    public Font getFont() {
        return font;
    }

    
    public void setMode(int m) {
        mode = m;
    }

    public void resetScroll(int offset) {
        scrollOffset = offset;
        lineIndex = offset;
        charIndex = 0;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Also moves the reveal point to the new top line; charIndex is already 0 because it resets
     * when a line completes.
     */
    public void scrollBy(int n) {
        scrollOffset += n;
        lineIndex = scrollOffset;
    }

    public void setFinished(boolean flag) {
        finished = flag;
    }

    public boolean isFinished() {
        return finished;
    }
    
    //按宽度把文本拆成行
    public final String[] wrapText(String string, Font font) {

        // A null string gives null rather than an empty array.
        if (string == null) {
            return null;
        }

        int i = 0;
        int lineWidth = 0;

        Vector contents = new Vector();

        char c;

        // i indexes the unconsumed rest of string; each cut shortens string and restarts i and
        // lineWidth at 0.
        while (string.length() > i) {

            // 获取字符
            c = string.charAt(i);

            switch (c) {

                // The tab becomes seven spaces and i stays put, so the spaces are measured on the
                // following passes.
                case '\t':
                    StringBuffer buffer = new StringBuffer(string);
                    buffer.deleteCharAt(i);
                    buffer.insert(i, "       ");
                    string = buffer.toString();
                    break;

                // The newline ends the line and is dropped from both parts.
                case '\n':
                    // 新段落 添加段落
                    contents.addElement(string.substring(0, i));
                    string = string.substring(i + 1);
                    lineWidth = i = 0;
                    break;

                default:
                    //达到当前宽度
                    if (lineWidth + font.charWidth(c) > getWidth()) {
                        // 添加当前index前段落
                        contents.addElement(string.substring(0, i));
                        //剩余部分从i开始
                        string = string.substring(i);
                     
                        // The character that didn't fit starts the next line: with width 100 and
                        // 12-pixel characters, eight fit (96) and a ninth would reach 108.
                        lineWidth = i = 0;
                    } else {
                        // 不断累加宽度
                        lineWidth += font.charWidth(c);
                        i++;
                    }
                    break;
            }
        }

        //赋值剩余部分
        contents.addElement(string);

        // The leftover text is always added last, so a trailing newline yields a final empty line.
        String[] textArr = new String[contents.size()];

        contents.copyInto(textArr);

        return textArr;

    }

   
    /**
     * Both sizes are raised to at least one glyph, so linesPerPage is at least 1; for example, a
     * height of 30 with a 12-pixel font gives 2 lines.
     */
    public void setContent(String string, Font font, int width, int height, int mode) {
        setFont(font);
        setMode(mode);
        setFinished(false);
        resetScroll(0);
        if (height < font.getHeight())
            setHeight(font.getHeight());
        else
            setHeight(height);
        if (width < font.charWidth('\u54C8'))
            setWidth(font.charWidth('\u54C8'));
        else
            setWidth(width);
        //计算垂直能放多少行
        setLinesPerPage(getHeight() / getFont().getHeight());

        // 根据宽度 拆分文本成行
        lines = wrapText(string, font);

        // With a null string, totalLines keeps its earlier value.
        if (lines != null)
            setTotalLines(lines.length);
        tick = 0;
    }
        
    //绘制文本
    public void paint(Graphics g, int x, int y, int color, int anchor) {
        
        g.setColor(color);
        g.setFont(font);
        
        // 逐行播放模式
        switch (mode) {
            
            // 静态显示当前页
            case 0:
                // Draws up to linesPerPage lines from scrollOffset, stopping at the end of text;
                // line k sits font height times (k - scrollOffset) below y.
                for (int startLine = scrollOffset; (startLine - scrollOffset) < getLinesPerPage() && startLine < lines.length; startLine++)
                    g.drawString(lines[startLine], x, y + font.getHeight() * (startLine - scrollOffset), anchor);
                break;
                
            // 先停 再滚
            case 1:
                tick++;
                if (!isFinished()) {              
                    for (int startLine = scrollOffset; (startLine - scrollOffset) < getLinesPerPage() && startLine < lines.length; startLine++)
                        g.drawString(lines[startLine], x, y + font.getHeight() * (startLine - scrollOffset), anchor); 
                    // With 10 lines and 4 per page, the offset climbs to 6; tick restarts when the
                    // last page arrives so the 40-call pause counts from there. Text that fits one
                    // page finishes at tick 40.
                    if (tick % 25 == 0 && scrollOffset < lines.length - getLinesPerPage()) {
                        scrollOffset++;

                        if (scrollOffset == lines.length - getLinesPerPage()) tick = 0;
                    }
                    // 停用40*50 ms 2 秒左右
                    if (scrollOffset >= lines.length - getLinesPerPage() && tick == 40) setFinished(true);
                }
                break;

            // 逐字播放 然后停中间滚屏
            case 2:
                tick++;
                if (!isFinished()) {
                    
                    for (int startLine = scrollOffset; (startLine - scrollOffset) < getLinesPerPage() && startLine < lines.length; startLine++) {
                        
                        // 计算当前屏已读完的行
                        if (startLine < lineIndex)
                            g.drawString(lines[startLine], x, y + font.getHeight() * (startLine - scrollOffset), anchor);
                        
                        // 计算当前屏正在读的行  到charindex这个字符为止
                        if (startLine == lineIndex) {
                            // Shows the first charIndex characters of the line being revealed.
                            g.drawSubstring(lines[startLine], 0, charIndex, x, y + font.getHeight() * (startLine - scrollOffset), anchor);
                            // 一次增加一个字符 然后等到lineIndex
                            if (charIndex != lines[startLine].length() && tick % 2 == 0) {
                                charIndex++;
                            }
                            // 已完成当前行 (an empty line is complete at once)
                            if (charIndex == lines[startLine].length() && lineIndex - scrollOffset < getLinesPerPage()) {
                                lineIndex++;
                                charIndex = 0;
                                tick = 0;
                            }
                        }
                    }
                    // 等待10*50 half one second
                    if (lineIndex - scrollOffset == getLinesPerPage() && tick == 10) {
                        // scroll
                        scrollBy(getLinesPerPage());
                        // The page turns 10 calls after its last line completes; finishing happens
                        // once the new offset passes all lines.
                        if (scrollOffset >= totalLines) setFinished(true);
                        break;
                    }
                    // Text ending mid-page finishes 10 calls after its last line completes.
                    if (lineIndex == getTotalLines() && tick == 10) {
                        setFinished(true);
                    }

                }
                break;   
        }
     
    }

}
