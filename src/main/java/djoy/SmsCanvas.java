/*
 * Shows an SMS charge notice for a product, sends the billing text messages one per confirmation,
 * and keeps a per-product plan record in the MIDP record store so progress survives restarts.
 * launch stores a plan fetched through PlanClient when the product's store is empty, reads it
 * back, and builds the canvas only while the stored sent count is below the required count. The
 * constructor builds the intro text, makes the canvas current and starts a thread that calls tick
 * and repaint at most once per 100 ms. Key presses set state and flags that tick acts on, and each
 * successful send rewrites record 1, which loadPlan, checkSentCount and launch read.
 */
package djoy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信计费提示界面：显示计费说明，并记录已发送的短信条数。
 */
public final class SmsCanvas extends Canvas implements Runnable {

    /**
     * Each product code gets its own record store under a fixed prefix; savePlanInfo, loadPlan,
     * updatePlanInfo and deleteRecord all derive the same name here, so they always address one
     * store per product.
     */
    private static String rmsName( String productCode ) {
        return "DOWN_JOY_PAY_16" + productCode;
    }
    /**
     * Returns true once the stored sent count reaches the required count. sentCount must be
     * decimal digits, otherwise Integer.parseInt throws NumberFormatException to the caller.
     */
    public static boolean checkSentCount( String productCode,String sentCount) 
    {
    	 // loadPlan opens the store without creating it and returns a fresh PlanInfo with no
    	 // fields set when the store or its record is missing.
    	 PlanInfo plan = loadPlan(rmsName(productCode));
    	 int customCount = Integer.parseInt(sentCount);
    	 int messageCount;
		 // With a premium code one extra message is required, otherwise half the given count: "2"
		 // gives 3 with a premium code and 1 without, and "3" without gives 1 by integer division.
		 if (plan.getPremiumCode() != null) 
		 {
		     messageCount = customCount + 1;
		 } else 
		 {
		     messageCount = customCount / 2;
		 }
    	 // 已发送的条数达到所需条数
    	 if( plan.getSentCount() >= messageCount)
    	 {  System.out.println(777777777);
    		 return true;
    	 }
    	 else
    	 { System.out.println(999999999);
    		 return false;
    	 }
    		 
    	 
    }

    public static void launch( MIDlet midlet,Displayable previousScreen,
    		String imsi,String wapUrl,String productCode, String spid, String sentCount ) 
    {
    	System.out.println("YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY");
    	// Writes only when the store has no records, so repeated launches keep the sent count
    	// already stored.
    	savePlanInfo(imsi,wapUrl,productCode, spid, sentCount);
        PlanInfo plan = loadPlan(rmsName(productCode));
        int costCount = Integer.parseInt(sentCount);
        int messageCount;
		if (plan.getPremiumCode() != null) 
		{
            messageCount = costCount + 1;
        } else 
        {
             messageCount = costCount / 2;
        }
    	 // Same required-count rule as checkSentCount; when enough messages are already recorded
    	 // the method returns without changing the current screen.
    	 if( plan.getSentCount()>=messageCount )
        {
        	 System.out.println("333333333");
        	 return;
        }
         // The constructor makes itself current and starts its own loop, so no reference needs to
         // be kept; the parsed count becomes the canvas mode.
         new SmsCanvas( midlet,previousScreen,plan,productCode,Integer.parseInt(sentCount) );
         System.out.println("111111111");
        
    }
    /**
     * 获取计费包信息并存入RMS（仅在RMS为空时）
     */
    private static void savePlanInfo(String imsi,String wapUrl,String productCode, String spid, String sentCount ) 
    {
    	 RecordStore smsRecordStore = null;
         ByteArrayOutputStream byteAos = null;
         DataOutputStream dos = null;
 		try 
 		{
            // Passing true creates the store if it does not exist yet.
            smsRecordStore = RecordStore.openRecordStore(rmsName(productCode), true);
            if (smsRecordStore != null && smsRecordStore.getNumRecords() == 0) {
                System.out.println("保存示例短信计费包信息开始！");
                PlanInfo plan = null;
                 try
                 {
                     // The fetch always receives "00" here rather than productCode; on any
                     // exception plan stays null.
                     plan = PlanClient.fetch(imsi,wapUrl,"00", spid, sentCount);
                 } catch (Exception exception) 
                 {
                     System.out.println("获取示例短信计费包信息失败！");
                 } 
                 byteAos = new ByteArrayOutputStream();
                 dos = new DataOutputStream(byteAos);
                 // Record layout is five UTF strings (premium code, secondary code, plan code,
                 // name, note) then three ints (free count, price, sent count); loadPlan and
                 // updatePlanInfo must keep exactly this order. Null codes are stored as empty
                 // strings.
                 dos.writeUTF((plan.getPremiumCode() == null) ? "" : plan.getPremiumCode());
                 dos.writeUTF((plan.getSecondaryCode() == null) ? "" : plan.getSecondaryCode());
                 dos.writeUTF(plan.getPlanCode());
                 dos.writeUTF(plan.getName());
                 dos.writeUTF(plan.getNote());
                 dos.writeInt(plan.getFreeCount());
                 //每条短信价格（元）
                 dos.writeInt(plan.getPricePerSms());
                 //已发送短信的条数，初始为0
                 dos.writeInt(0);
                 byte data[] = byteAos.toByteArray();
                 // This is the first record added to an empty store, so in RMS it gets record ID
                 // 1, which loadPlan and updatePlanInfo address directly.
                 smsRecordStore.addRecord(data, 0, data.length);
                 System.out.println("保存示例短信计费包信息完成！");
            } 
 		}
		catch (RecordStoreFullException recordstorefullexception) 
	     {
	          System.out.println("存储空间已满！");
	     }
		catch (RecordStoreNotFoundException recordstorenotfoundexception) 
	     {
	          System.out.println("记录不存在！");
	     }
		catch (RecordStoreException recordstoreexception) 
	     {
	         System.out.println("记录存储过程出错！");
	     }
		catch (IOException io) 
	     {
	         System.out.println("数据流写入出错！");
	     }
		finally {
            // The store is closed before the streams; failures while closing are only logged, so
            // the method never throws.
            try 
	        {
		        if (smsRecordStore != null) 
		        {
		        	smsRecordStore.closeRecordStore();
		        }
	        } catch (RecordStoreNotOpenException recordstorenotopenexception) 
	        {
	            System.out.println("记录不存在！");
	        } catch (RecordStoreException recordstoreexception) 
	        {
	            System.out.println("记录关闭失败！");
	        }
            try 
            {
                if (dos != null) 
                {   
                	dos.close();
                }
                if (byteAos != null)
                {  
                	byteAos.close();
                }
            }
            catch (IOException ioexception) 
            {
            	 System.out.println("数据流关闭出错！");
            }
        }
	}
    /**
     * 从RMS中读取计费包信息
     */
    private static PlanInfo loadPlan(String rmsName) 
    {
        RecordStore smsRecordStore = null;
        ByteArrayInputStream byteAis = null;
        DataInputStream dis = null;
        // The returned object is always a new PlanInfo; its fields are filled only when the store
        // exists and holds a record, otherwise the caller gets unset values.
        PlanInfo plan = new PlanInfo();
        try 
        {
            smsRecordStore = RecordStore.openRecordStore(rmsName, false);
            if (smsRecordStore != null && smsRecordStore.getNumRecords() != 0) 
            {
                // Only record 1 is ever read, the one savePlanInfo added.
                byteAis = new ByteArrayInputStream(smsRecordStore.getRecord(1));
                dis = new DataInputStream(byteAis);
                String premiumCode = dis.readUTF();
                // An empty saved code maps back to null, so the premium-code null checks elsewhere
                // treat it as absent.
                plan.setPremiumCode(("".equals(premiumCode) ? null : premiumCode));
                String secondaryCode = dis.readUTF();
                plan.setSecondaryCode(("".equals(secondaryCode) ? null : secondaryCode));
                plan.setPlanCode(dis.readUTF());
                plan.setName(dis.readUTF());
                plan.setNote(dis.readUTF());
                plan.setFreeCount(dis.readInt());
                plan.setPricePerSms(dis.readInt());
                plan.setSentCount(dis.readInt());
            }
        } 
        catch (RecordStoreFullException recordstorefullexception) 
        {
            System.out.println("存储空间已满！");
        } 
        catch (RecordStoreNotFoundException recordstorenotfoundexception)
        {
            System.out.println("记录不存在！");
        } 
        catch (RecordStoreException recordstoreexception) 
        {
            System.out.println("记录读取过程出错！");
        }
        catch (IOException io) 
        {
            System.out.println("数据流读取出错！");
        } 
        finally 
        {
            try
            {
                if (smsRecordStore != null) 
                {
                    smsRecordStore.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException recordstorenotopenexception) 
            {
                System.out.println("记录不存在！");
            } 
            catch (RecordStoreException recordstoreexception)
            {
                System.out.println("记录关闭失败！");
            }
            try 
            {
                if (dis != null) 
                {
                    dis.close();
                }
                if (byteAis != null) 
                {
                    byteAis.close();
                }
            } 
            catch (IOException ioexception)
            {
                System.out.println("数据流关闭出错！");
            }
        }
        System.out.println("-----------------------------------");
        System.out.println(plan.getPremiumCode());
        System.out.println(plan.getSecondaryCode());
        System.out.println(plan.getPlanCode());
        System.out.println(plan.getName());
        System.out.println(plan.getNote());
        System.out.println(plan.getFreeCount());
        System.out.println(plan.getPricePerSms());
        System.out.println(plan.getSentCount());
        System.out.println("-----------------------------------");
        return plan;
    }
    /**
     * 更新RMS
     */
    private static void updatePlanInfo(String rmsName,PlanInfo plan) 
    {
        RecordStore smsRecordStore = null;
        ByteArrayOutputStream byteAos = null;
        DataOutputStream dos = null;
        try
        {
            // The store is opened with create true, but nothing is written unless it already holds
            // a record, so a new or empty store stays empty.
            smsRecordStore = RecordStore.openRecordStore(rmsName, true);
            if (smsRecordStore != null && smsRecordStore.getNumRecords() != 0) 
            {
                System.out.println("更新示例短代信息开始！");
                byteAos = new ByteArrayOutputStream();
                dos = new DataOutputStream(byteAos);
                Object PlanCode = null;
                // Same field order as savePlanInfo writes and loadPlan reads; every field is
                // rewritten from the given plan, not only the sent count.
                dos.writeUTF((plan.getPremiumCode() == null) ? "" : plan.getPremiumCode());
                dos.writeUTF((plan.getSecondaryCode() == null) ? "" : plan.getSecondaryCode());
                dos.writeUTF(plan.getPlanCode());
                dos.writeUTF(plan.getName());
                //短信提示
                dos.writeUTF(plan.getNote());
                dos.writeInt(plan.getFreeCount());
                //每条短信价格（元）
                dos.writeInt(plan.getPricePerSms());
                //已经发送的短信数
                dos.writeInt(plan.getSentCount());
                byte data[] = byteAos.toByteArray();
                // setRecord replaces record 1 in full with the new bytes.
                smsRecordStore.setRecord(1, data, 0, data.length);
                System.out.println("更新示例短代信息完成！");
            }
        } 
        catch (RecordStoreFullException recordstorefullexception) 
        {
            System.out.println("存储空间已满！");
        } 
        catch (RecordStoreNotFoundException recordstorenotfoundexception) 
        {
            System.out.println("记录不存在！");
        } 
        catch (RecordStoreException recordstoreexception) 
        {
            System.out.println("记录存储过程出错！");
        } 
        catch (IOException ioexception) 
        {
            System.out.println("数据流写入出错！");
        }
        finally {
            try
            {
                if (smsRecordStore != null) 
                {
                	smsRecordStore.closeRecordStore();
                }
            } 
            catch (RecordStoreNotOpenException recordstorenotopenexception) 
            {
                System.out.println("记录不存在！");
            } 
            catch (RecordStoreException recordstoreexception) 
            {
                System.out.println("记录关闭失败！");
            }
            try 
            {
                if (dos != null) 
                {
                	dos.close();
                }
                if (byteAos != null) 
                {
                	byteAos.close();
                }
            }
            catch (IOException ioexception) 
            {
            	 System.out.println("数据流关闭出错！");
            }
        }
    }
    /**
     * 删除计费包信息
     */
    public static void deleteRecord(String productCode) 
    {
        try
        {
            // Removing the whole store means the next launch finds no records and stores a freshly
            // fetched plan with a sent count of 0.
            RecordStore.deleteRecordStore(rmsName(productCode));
            System.out.println("删除RMS：" + rmsName(productCode));
        } 
        catch (RecordStoreNotFoundException e)
        {
            System.out.println("没有找到RMS！");
        } 
        catch (RecordStoreException e) 
        {
            System.out.println("RMS删除错误！");
        }
    }

    private String productCode;
    
    private String lines[];
    
    private String introText;
    
    /**
     * Starts from the stored count and is raised by sendSms after each successful send; paint
     * shows it live.
     */
    public int sentCount;
    
    /**
     * Total messages required, derived from mode with the same rule launch uses.
     */
    private int messageCount;
    
    private Font font;
    
    private StringBuffer textBuffer;
    
    private int pricePerSms;
    
    /**
     * True when the plan has a premium code; then the first message goes to that code and the
     * shown total excludes it.
     */
    private boolean firstFree;
    
    private PlanInfo plan;
    
    /**
     * Holds one of the STATE_ constants; keyPressed, tick and paint all branch on it.
     */
    private byte state;
    
    /**
     * Frames since the last setState; tick uses it to time the failed and all-sent screens.
     */
    private int stateTicks;
    
    /**
     * Index of the first wrapped line drawn; keyPressed keeps it between 0 and lineCount minus
     * visibleLines.
     */
    int scrollOffset;
    boolean canScroll;
    int lineCount;
    int visibleLines;
    
    /**
     * Set by the left softkey and consumed once by tick, so each confirmation triggers at most one
     * send.
     */
    boolean sendRequested;
    /**
     * Blocks further send presses until setState returns to STATE_READY.
     */
    boolean pressed;
    
    /**
     * The parsed count string passed in by launch; a value of 2 also makes the constructor wait
     * for the loop thread.
     */
    private int mode;
    
    private int width;
    private int height;
    private MIDlet midlet;
    private Displayable previousScreen;
    
    private Thread thread;
    private boolean running;
    
    private int charWidth;
    private int lineHeight;
    
    private SmsCanvas(  MIDlet midlet,
            Displayable previousScreen,
            PlanInfo plan,
            String productCode,
            int mode )
    {
    	this.midlet = midlet;
        this.previousScreen = previousScreen;
        this.plan = plan;
        // Full screen mode is set before reading the size so width and height cover the whole
        // display.
        this.setFullScreenMode( true );
        width = getWidth();
        height = getHeight();

        this.productCode = productCode;
        this.sentCount = plan.getSentCount();
        this.pricePerSms = plan.getPricePerSms();
        
        this.mode = mode;
        this.firstFree = false;
        
        if (plan.getPremiumCode() != null)
        {
            firstFree = true;
            
            System.out.println("1元精确指令!");
        }
        
        // Example: mode 2 with a premium code gives 3 messages; mode 4 without one gives 2.
        this.messageCount = firstFree ? mode + 1 : mode / 2;
        
        font = Font.getFont( Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL );
        
        // Width of one CJK glyph, used to place the two-character key labels.
        charWidth = font.stringWidth( "好" );
        
        lineHeight = font.getHeight();
        
        if (textBuffer == null)
        {
            textBuffer = new StringBuffer();
        }
        textBuffer.delete( 0,textBuffer.length() );

        textBuffer.append( "短信点播，您将" );
        textBuffer.append( describeProduct( productCode ) );
        textBuffer.append( "，信息费" );
        textBuffer.append( pricePerSms );
        textBuffer.append( "元/条，共" );
        textBuffer.append( messageCount );
        textBuffer.append( "条，合计" );
        
        
        // With a premium code the first message is left out of the total: price 2 and 3 messages
        // show 4; without it, price 2 and 2 messages show 4.
        if (firstFree)
        {
        	textBuffer.append( ( messageCount - 1 ) * pricePerSms );
        }
        else
        {
        	textBuffer.append( messageCount * pricePerSms );
        }
        textBuffer.append( "元，不含通信费。客服电话：" );
        textBuffer.append( "010-12345678" );
        textBuffer.append( "。\n" );
        
        textBuffer.append( plan.getNote() );
        textBuffer.append( "\n" );

        textBuffer.append( "您已经发送" );
        // The intro ends mid-sentence; paint appends the live sent count and the remaining count
        // each frame.
        introText = textBuffer.toString();
        textBuffer.delete( 0,textBuffer.length() );
        
        setState( STATE_READY );
        Display.getDisplay(midlet).setCurrent( this );
        System.out.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        running = true;

        if (thread == null)
        {
            thread = new Thread( this );
        }
        // The loop starts only after running is set, otherwise run would exit at once.
        thread.start();
        // With mode 2 the constructor, and so launch, blocks until the loop ends, which happens
        // only after exit clears running.
        if(mode== 2){
        	try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
    }

    public final void run()
    {
        long t0 = 0;
        long t1 = 0;
        try
        {
            // Stops once exit sets running to false; any uncaught exception also ends the loop
            // after printing its trace.
            while (running)
            {
                t0 = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                t1 = System.currentTimeMillis();
                // 每帧至少100毫秒
                if ((t1 - t0) < 100)
                    try
                    {
                        Thread.sleep( 100 - (t1 - t0) );
                    }
                    catch (InterruptedException e)
                    {
                    }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected final void paint( Graphics g )
    {
        g.setColor( 0x00000000 );
        g.fillRect( 0,0,width,height );
        int cx = width >> 1;

        switch (state)
        {
        case STATE_READY:

            // The text is rebuilt every frame so the counts reflect sendSms updates; remaining is
            // messageCount minus sentCount.
            textBuffer.delete( 0,textBuffer.length() );
            textBuffer.append( introText );
            
            textBuffer.append( sentCount );
            textBuffer.append("条短信，还需发送");
            textBuffer.append(messageCount- sentCount );
        	if(firstFree){
                textBuffer.append( "条短信，第一条免费短信是用来接收免费游戏信息。" );
        	}else{
                textBuffer.append( "条短信。" );
        	}
            textBuffer.append("\n");

            // Wrapped to width minus 10, matching the 5 pixel left offset used when drawing.
            lines = TextWrapper.wrap( textBuffer.toString(),font,width - 10 );
            
            lineCount = lines.length;
            int rowHeight = lineHeight + 2;
            // One row is kept for the key labels: height 208 and line height 14 give rows of 16
            // and 13 minus 1 = 12 visible lines.
            visibleLines = ( height / rowHeight ) - 1;
            canScroll = false;
            
            if (lines.length > visibleLines)
            {
                canScroll = true;
                g.setColor(0x00ff00);

                // The hint shows the up prompt once scrolled and the down prompt at the top.
                if (scrollOffset > 0)
                    g.drawString("按上",(width - charWidth * 2)/2,height - lineHeight,0);
                else
                    g.drawString("按下",(width - charWidth * 2)/2,height - lineHeight,0);
            }
            else
                visibleLines = lines.length;

            // The clip keeps the text from drawing over the labels; it is reset afterwards so the
            // labels can be drawn.
            g.setClip( 0,0,width,visibleLines * rowHeight + 5 );
            
            for (int i = 0; i < visibleLines; i++)
            {
                // keyPressed clamps scrollOffset so this index stays below lineCount when
                // scrolling is possible; otherwise visibleLines equals lines.length and the offset
                // is expected to be 0.
                drawOutlinedText( g, font, lines[i + scrollOffset], 1, 0x1678E6, 0x92FFF6, 5, 5 + (i * rowHeight), Graphics.TOP | Graphics.LEFT );
            }
            g.setClip( 0,0,width,height );
            g.setColor( 0xff0000 );
            g.drawString( "确定",2,height - lineHeight - 2,0 );
            g.drawString( "退出",width - charWidth * 2 - 2,height - lineHeight - 2,0 );
            
            break;
        case STATE_SENDING:
            g.setColor( 0xff0000 );
            
            g.drawString( "正在发送信息...",cx,height - 40,Graphics.BOTTOM|Graphics.HCENTER );
            break;
        case STATE_FAILED:
            g.setColor( 0xff0000 );
            g.drawString( "【信息发送失败】",cx,88,Graphics.BOTTOM|Graphics.HCENTER );
            g.drawString( "【稍候可重新发送】",cx,118,Graphics.BOTTOM|Graphics.HCENTER );
            break;
        case STATE_ALLSENT:
            g.setColor( 0xff0000 );
            g.drawString( "您已获取服务!",cx,height - 40,Graphics.BOTTOM|Graphics.HCENTER );
            break;
        }
    }
    //界面状态
    private final static byte STATE_READY = 10;
    private final static byte STATE_SENDING = 11;
    private final static byte STATE_FAILED = 12;
    private final static byte STATE_ALLSENT = 13;

    private void tick()
    {
        switch (state)
        {
        case STATE_SENDING:
        	
            // Only one send is attempted per confirmation; if enough are already recorded the
            // canvas exits instead.
            if (sendRequested)
            {
                sendRequested = false;
                if (sentCount < messageCount)
                {
                    // The very first message uses the premium code and secondary code when
                    // firstFree is set; all later ones use the plan code as destination and the
                    // name as text.
                    if (sentCount == 0)
                    {
                    	if(firstFree){
                    		sendSms( plan.getPremiumCode(),plan.getSecondaryCode() );
                    	}
                    	else{
                    		sendSms( plan.getPlanCode(),plan.getName() );
                    	}
                    }
                    else
                    {
                        sendSms( plan.getPlanCode(),plan.getName() );
                    }
                }
                else
                    exit();
            }
            break;
        // After more than 20 frames, at least about 2 seconds, the notice returns so the user can
        // retry.
        case STATE_FAILED:
            stateTicks++;
            if (stateTicks > 20)
                setState( STATE_READY );
            break;
        // The success message stays for more than 5 frames before returning to the previous
        // screen.
        case STATE_ALLSENT:
            stateTicks++;
            if (stateTicks > 5)
                exit();
            break;
        }
    }

    public final void keyPressed( int keyCode )
    {
        // Keys are ignored while sending or while the failed or success screen shows.
        if (state != STATE_READY)
            return;
        switch (keyCode)
        {
        //左软键：发送
        case -6:
        	  // Stays true until setState reenters STATE_READY, so holding or repeating the key
        	  // cannot queue a second send.
        	  if (!pressed)
        	  {
        		  pressed = true;
                  sendRequested = true;
                  setState( STATE_SENDING );
        	  }
            break;

        //右软键：退出
        case -7:
            exit();
            break;
        //向上滚动
        case Canvas.KEY_NUM2:
        case -1:
            // Scrolling is allowed only when paint found more lines than fit.
            if (!canScroll)
                return;
            scrollOffset--;
            if (scrollOffset<0)
            	scrollOffset = 0;
            break;

        //向下滚动
        case Canvas.KEY_NUM8:
        case -2:
            if (!canScroll)
                return;
            scrollOffset++;
            // Example: 15 lines and 12 visible cap the offset at 3.
            if (scrollOffset+visibleLines >= lineCount)
            	scrollOffset = lineCount - visibleLines;
            break;
        }
    }

    private void setState( byte n )
    {
        state = n;
        switch (state)
        {
        case STATE_READY:
            // Entering READY re-enables the left softkey.
            pressed = false;
            break;
        }
        // Every state change restarts the frame counter used by tick.
        stateTicks = 0;
    }

    private void exit()
    {
    	 System.out.println("的的的的的");
         // Clearing running ends the loop after the current frame, which also releases a
         // constructor waiting in join.
         running = false;
         thread = null;
         // Control goes back to the screen that was current before launch.
         Display.getDisplay(midlet).setCurrent(previousScreen);
         productCode = null;
         lines = null;
         introText = null;
         plan = null;
         font = null;
         textBuffer = null;
    }

    private void sendSms( String premiumCode,String secondaryCode )
    {
        // Uses the Wireless Messaging API with an sms URL built from the given code; the second
        // argument becomes the message text.
        String smsurl = "sms://" + premiumCode;
        MessageConnection connection = null;
        try
        {
            connection = (MessageConnection) Connector.open( smsurl );
            TextMessage message = (TextMessage) connection.newMessage( MessageConnection.TEXT_MESSAGE );
            String text = secondaryCode;

            message.setPayloadText( text );
            connection.send( message );
            
            // The count is raised and written to the store only after send returns normally, so a
            // failed send is never counted.
            sentCount = sentCount + 1;
            plan.setSentCount(sentCount);
            System.out.println("ddddd"+rmsName(productCode));
            updatePlanInfo(rmsName(productCode),plan);
            
        }
        catch (Exception e)
        {
            // Any exception, including a failed store update, shows the failure screen and returns
            // early, skipping the state choice below; finally still closes the connection.
            System.out.println("短信发送失败！");
            setState( STATE_FAILED );
            return;
        }
		finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
				}
			}
		}
        // Example: 3 required and 2 sent after this call returns to READY for the next
        // confirmation; 3 sent moves to STATE_ALLSENT.
        setState( sentCount < messageCount ? STATE_READY : STATE_ALLSENT );
        if(sentCount >=messageCount ){
        	 System.out.println("PPPPPPP");
        }
    }

    private static String describeProduct( String code )
    {
        // Returns the product description for the two known codes and an empty string for any
        // other.
        if (code.equals( "00" ))
            return "激活全部关卡";
        else if (code.equals( "01" ))
            return "复活生命";
        else
            return "";
    }

    /**
     * Draws the text four times offset by outline pixels in the outline colour, then once in the
     * centre colour on top, giving a bordered look.
     */
    private static void drawOutlinedText( Graphics g,Font font,String text,int outline,int outlineColor,int centerColor,int cx,int cy,int anchor )
    {
        g.setFont( font );

        g.setColor( outlineColor );
        g.drawString( text,cx - outline,cy,anchor );
        g.drawString( text,cx + outline,cy,anchor );
        g.drawString( text,cx,cy - outline,anchor );
        g.drawString( text,cx,cy + outline,anchor );

        g.setColor( centerColor );
        g.drawString( text,cx,cy,anchor );
    }
}
