/*
 * Runs a remote-desktop session inside an activity. The form collects credentials, start() creates
 * a native FreeRDP instance and registers a listener whose callbacks drive the UI, and RemoteView
 * draws the shared bitmap and turns touch and IME input into pointer and key events. A non-zero
 * handle in instance marks a live session; release() clears it once with compareAndSet, and every
 * sender checks it together with connected. screen is shared between native graphics callbacks and
 * drawing, so all access to it goes through imageLock. Certificate prompts block the calling
 * thread on a latch until the dialog, stop() or onDestroy() releases it.
 */
package com.welsaro.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freerdp.freerdpcore.services.LibFreeRDP;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Simplified RDP client: touch/pointer input, keyboard input, fit-to-screen and bounded zoom/pan. */
public class RdpActivity extends Activity {
    // RDP pointer event flags
    private static final int PTR_FLAGS_MOVE=0x0800,PTR_FLAGS_DOWN=0x8000,PTR_FLAGS_BUTTON1=0x1000,PTR_FLAGS_BUTTON2=0x2000;
    private TextView status; private EditText username, password; private Button connect;
    /**
     * Both flags are volatile because listener callbacks, the release thread and the UI thread all
     * read them.
     */
    private String host; private int port; private volatile boolean connected; private volatile boolean destroyed;
    private RemoteView remote; private AlertDialog certificateDialog;
    /**
     * Non-null only while trust() waits, so stop() and onDestroy() can count it down and unblock
     * the waiting thread early.
     */
    private volatile CountDownLatch certificateWait;
    private Bitmap screen; private final Object imageLock = new Object();
    /**
     * Holds the native handle, with 0 meaning no session; callbacks compare it with their captured
     * id to drop events from an older instance.
     */
    private final AtomicLong instance = new AtomicLong();
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override public void onCreate(Bundle s)
    {
        super.onCreate(s);getWindow().setStatusBarColor(0xFF216B55);host=getIntent().getStringExtra("host");
        port=getIntent().getIntExtra("port",3389);try
        {
            // Only validates host, port and user, and the result is not kept; any exception closes
            // the activity before any UI is built.
            Rdp.uri(host,port,getIntent().getStringExtra("username")==null?"":getIntent().getStringExtra("username"));
        }catch(Exception e){finish();return;}
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xFFF3F7F4);root.setPadding(18,18,18,18);
        // Adds the system-window insets to the base 18 px padding on every inset change, keeping
        // content clear of the system bars.
        root.setOnApplyWindowInsetsListener((view,insets)->{view.setPadding(18+insets.getSystemWindowInsetLeft(),18+insets.getSystemWindowInsetTop(),18+insets.getSystemWindowInsetRight(),18+insets.getSystemWindowInsetBottom());return insets.consumeSystemWindowInsets();});setContentView(root);
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.addView(button("返回",v->finish()));
        top.addView(text("  远程桌面 · "+host+":"+port,17),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        root.addView(top);status=text("内置 RDP 引擎正在加载…",12);root.addView(status);
        username=field("用户名",false);username.setText(getIntent().getStringExtra("username"));
        password=field("登录密码（仅本次连接使用）",true);root.addView(username);root.addView(password);
        connect=button("连接远程桌面",v->start());root.addView(connect);
        // Windows virtual-key codes: 17 = Ctrl, 18 = Alt, 46 = Delete
        LinearLayout controls=new LinearLayout(this);controls.addView(button("键盘",v->{remote.requestFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(remote,InputMethodManager.SHOW_IMPLICIT);}));
        // Presses Ctrl, Alt and Delete in order and releases them in reverse; key() drops each
        // event when no session is connected.
        controls.addView(button("右键",v->remote.rightClick()));controls.addView(button("Ctrl+Alt+Del",v->{key(17,true);key(18,true);key(46,true);key(46,false);key(18,false);key(17,false);}));
        controls.addView(button("断开",v->stop()));HorizontalScrollView scroll=new HorizontalScrollView(this);scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(controls);root.addView(scroll);
        remote=new RemoteView();root.addView(remote,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // Catching Throwable also covers link errors from a missing native library, which is why
        // connect is disabled there.
        try{status.setText("内置 FreeRDP "+LibFreeRDP.freerdp_get_version()+" · 无需安装其他RDP应用");}
        catch(Throwable t){status.setText("RDP组件加载失败，请更新客户端");connect.setEnabled(false);}
    }
    private TextView text(String value,int size){TextView v=new TextView(this);v.setText(value);v.setTextSize(size);
        v.setTextColor(0xFF284E3C);v.setPadding(0,9,0,9);return v;}
    private EditText field(String hint,boolean secret){EditText e=new EditText(this);e.setHint(hint);e.setSingleLine(true);e.setTextSize(14);
        e.setInputType(InputType.TYPE_CLASS_TEXT|(secret?InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)); e.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);return e;}
    private Button button(String value,View.OnClickListener l){Button b=new Button(this);b.setText(value);b.setTextSize(12);
        b.setAllCaps(false);b.setMinHeight(44);b.setOnClickListener(l);return b;}

    private void start()
    {
        // Returning while an instance exists stops repeated taps on connect from creating a second
        // session.
        if(instance.get()!=0||destroyed)return;String user=username.getText().toString(),final_password=password.getText().toString();
        // Rejects a blank name, one over 120 chars, or one with any control character; (?s) lets
        // the dot cross line breaks so an embedded newline is still caught.
        if(user.trim().isEmpty()||user.length()>120||user.matches("(?s).*[\\p{Cntrl}].*")){status.setText("请填写有效用户名");return;}
        // The field is cleared at once; the password lives on only in final_password, captured by
        // authenticate.
        password.setText("");connect.setEnabled(false);status.setText("正在建立加密连接…");
        // A zero handle counts as a failed creation and goes to the same catch as other startup
        // failures.
        try{final long id=LibFreeRDP.freerdp_new(getApplicationContext());if(id==0)throw new IllegalStateException();
            instance.set(id);
            LibFreeRDP.listen(id,new LibFreeRDP.Listener(){
                // UI changes are posted to the main thread and skipped once the activity is
                // destroyed.
                @Override public void connected(){if(instance.get()!=id)return;connected=true;ui.post(()->{if(destroyed)return;status.setText("已连接 · 双指缩放和移动画面，点击操作，使用键盘输入");
                    username.setVisibility(View.GONE);password.setVisibility(View.GONE);connect.setVisibility(View.GONE);remote.requestFocus();});}
                // release() runs first so instance is already 0 when the form returns and connect
                // can start a new session.
                @Override public void ended(String reason){release(id);ui.post(()->{if(!destroyed){status.setText(reason==null||reason.trim().isEmpty()?"连接已断开":"连接失败："+reason);username.setVisibility(View.VISIBLE);password.setVisibility(View.VISIBLE);connect.setVisibility(View.VISIBLE);connect.setEnabled(true);}});}
                // Splits a login at the first backslash, so CORP\alice gives domain CORP and user
                // alice; with no backslash the domain is empty. Returns false for an empty
                // password, after destroy, or when the instance changed.
                @Override public boolean authenticate(StringBuilder username,StringBuilder domain,StringBuilder out){if(destroyed||instance.get()!=id)return false;String name=user,dom="";int slash=user.indexOf('\\');if(slash>=0){dom=user.substring(0,slash);name=user.substring(slash+1);}username.setLength(0);username.append(name);domain.setLength(0);domain.append(dom);out.setLength(0);out.append(final_password);return !final_password.isEmpty();}
                @Override public int certificate(String host,long port,String subject,String issuer,String fingerprint,long extra,boolean changed){return trust(host,port,subject,issuer,fingerprint,changed);}
                @Override public void resized(int width,int height){
                    // Caps the frame at 8,388,608 pixels (4096 × 2048, about 32 MB as ARGB_8888);
                    // a larger or empty size disconnects instead of allocating.
                    if(width<1||height<1||(long)width*height>8_388_608L){stop();ui.post(()->status.setText("远程分辨率超过设备安全上限，请降低分辨率后重试"));return;}
                    synchronized(imageLock){screen=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);}
                    remote.postInvalidate();
                }
                @Override public void graphics(int x,int y,int width,int height){
                    if(instance.get()!=id)return;synchronized(imageLock){
                        // Writing x > width − w avoids int overflow of x + w; rectangles outside
                        // the bitmap, or arriving before resized, are skipped.
                        if(screen==null||x<0||y<0||width<1||height<1||x>screen.getWidth()-width||y>screen.getHeight()-height)return;
                        LibFreeRDP.freerdp_update_graphics(id,screen,x,y,width,height);
                    }remote.postInvalidate();
                }
            });
            // A host containing a colon is bracketed so the appended port is not read as part of
            // the address.
            String endpoint=(host.contains(":")?"["+host+"]":host)+":"+port;
            // Fixes the session at 1280×800, 32 bpp, 15 s timeout, with clipboard, drive and
            // printer redirection and the gfx pipeline turned off.
            boolean built=LibFreeRDP.freerdp_parse_arguments(id,new String[]{"qingye-rdp","/v:"+endpoint,"/u:"+user,"/w:1280","/h:800","/bpp:32","/timeout:15000","/log-level:ERROR","-clipboard","-drives","-printers","-gfx"});
            // A failed parse or connect releases the instance and throws into the catch below,
            // which re-enables connect.
            if(!built||!LibFreeRDP.freerdp_connect(id)){release(id);throw new IllegalStateException();}
        }catch(Throwable t){status.setText("RDP连接启动失败，请检查组件和连接参数");connect.setEnabled(true);}
    }

    /**
     * Blocks the calling thread for up to 60 s and returns 2 when the user chooses to continue,
     * otherwise 0, including on timeout, cancel or teardown.
     */
    private int trust(String host,long port,String subject,String issuer,String fingerprint,boolean changed)
    {
        // A fresh latch and result per prompt keep an answer to an earlier dialog from affecting a
        // later one.
        if(destroyed)return 0;final CountDownLatch wait=new CountDownLatch(1);final AtomicInteger result=new AtomicInteger();
        certificateWait=wait;
        ui.post(()->{if(destroyed){wait.countDown();return;}certificateDialog=new AlertDialog.Builder(this)
            .setTitle(changed?"远程证书已变化":"核验远程服务器证书")
            .setMessage(host+":"+port+"\n\n主体："+subject+"\n签发者："+issuer+"\n指纹／证书：\n"+fingerprint+"\n\n请与服务器提供方核对，确认无误后仅信任本次连接。")
            .setNegativeButton("取消连接",(d,w)->wait.countDown())
            .setPositiveButton("核对后继续本次",(d,w)->{result.set(2);wait.countDown();}).setOnCancelListener(d->wait.countDown()).create();certificateDialog.show();});
        // A timeout leaves result at 0; an interrupt restores the thread's interrupt flag. The
        // finally clears certificateWait and dismisses the dialog either way.
        try{wait.await(60,TimeUnit.SECONDS);}catch(InterruptedException ignored){Thread.currentThread().interrupt();}
        finally{certificateWait=null;ui.post(()->{if(certificateDialog!=null){certificateDialog.dismiss();certificateDialog=null;}});}
        // Re-checking destroyed turns an accept into 0 if the activity closed while the dialog was
        // open.
        return destroyed?0:result.get();
    }

    /**
     * compareAndSet makes release idempotent, so ended() and onDestroy() racing on the same id
     * tear down only once.
     */
    private void release(long id){if(!instance.compareAndSet(id,0))return;connected=false;LibFreeRDP.forget(id);
        // Disconnect and free run on their own thread so the caller, possibly the UI thread in
        // onDestroy, never waits on native teardown.
        new Thread(()->{LibFreeRDP.freerdp_disconnect(id);LibFreeRDP.freerdp_free(id);},"qingye-rdp-release").start();}
    /**
     * Unblocks any pending certificate prompt, then asks the native side to disconnect; instance
     * stays set, and the handle is freed only through release().
     */
    private void stop(){CountDownLatch w=certificateWait;if(w!=null)w.countDown();long id=instance.get();if(id!=0)LibFreeRDP.freerdp_disconnect(id);connected=false;ui.post(()->{if(!destroyed)status.setText("正在断开…");});}
    private void key(int code,boolean down){long id=instance.get();if(id!=0&&connected)LibFreeRDP.freerdp_send_key_event(id,code,down);}

    /**
     * Sets destroyed before counting down the latch so trust() returns 0, then releases any live
     * instance.
     */
    @Override protected void onDestroy(){destroyed=true;CountDownLatch w=certificateWait;if(w!=null)w.countDown();if(certificateDialog!=null)certificateDialog.dismiss();long id=instance.get();if(id!=0)release(id);super.onDestroy();}

    private class RemoteView extends View
    {
        private final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);private final RectF target=new RectF();
        /**
         * zoom multiplies the fit scale; panX and panY offset from the centred position; cursorX
         * and cursorY keep the last remote pointer position for right-clicks and releases.
         */
        private float zoom=1,panX,panY,lastX,lastY;private boolean multi;private int cursorX,cursorY;
        private final ScaleGestureDetector scale=new ScaleGestureDetector(RdpActivity.this,new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override public boolean onScale(ScaleGestureDetector d){zoom=Math.max(1f,Math.min(4f,zoom*d.getScaleFactor()));invalidate();return true;}
        });
        RemoteView(){super(RdpActivity.this);setFocusableInTouchMode(true);setBackgroundColor(0xFF162F26);setOnLongClickListener(x->{rightClick();return true;});}
        @Override protected void onDraw(Canvas canvas){
            synchronized(imageLock){
                // fitted is the largest scale that shows the whole frame: a 1080×1600 view and
                // 1280×800 frame give 0.84375, so zoom 2 draws 2160×1350.
                if(screen==null)return;float fitted=Math.min(getWidth()/(float)screen.getWidth(),getHeight()/(float)screen.getHeight());float w=screen.getWidth()*fitted*zoom,h=screen.getHeight()*fitted*zoom;
                // Pan is clamped to half the overflow per axis; in that example maxX is 540 and
                // maxY is 0, so vertical pan is forced to 0.
                float maxX=Math.max(0,(w-getWidth())/2),maxY=Math.max(0,(h-getHeight())/2);panX=Math.max(-maxX,Math.min(maxX,panX));panY=Math.max(-maxY,Math.min(maxY,panY));
                // target is also read by onTouchEvent, so touch mapping uses the rectangle last
                // drawn.
                target.set((getWidth()-w)/2+panX,(getHeight()-h)/2+panY,(getWidth()+w)/2+panX,(getHeight()+h)/2+panY);canvas.drawBitmap(screen,null,target,paint);
            }
        }
        @Override public boolean onTouchEvent(MotionEvent event){
            // Touches are consumed but ignored until connected; the scale detector sees every
            // later event so pinch zoom works alongside panning.
            long id=instance.get();if(id==0||!connected)return true;scale.onTouchEvent(event);
            // The midpoint of the first two fingers drives panning; the first multi-touch event
            // instead sends a button-1 release at the last cursor, ending any press the first
            // finger began, and no two-finger gesture counts as a long press.
            if(event.getPointerCount()>1){cancelLongPress();float x=(event.getX(0)+event.getX(1))/2,y=(event.getY(0)+event.getY(1))/2;
                if(multi&&event.getActionMasked()==MotionEvent.ACTION_MOVE){panX+=x-lastX;panY+=y-lastY;invalidate();}
                else LibFreeRDP.freerdp_send_cursor_event(id,cursorX,cursorY,PTR_FLAGS_BUTTON1);lastX=x;lastY=y;multi=true;return true;}
            multi=false;synchronized(imageLock){
                // Before the first draw target is empty, so touches are dropped rather than
                // divided by zero.
                if(screen==null||target.width()<=0)return true;
                // With no pan in the example target.left is −540, so a touch at x 540 maps to
                // (540+540)×1280/2160 = 640, clamped to the frame.
                cursorX=Math.max(0,Math.min(screen.getWidth()-1,(int)((event.getX()-target.left)*screen.getWidth()/target.width())));
                cursorY=Math.max(0,Math.min(screen.getHeight()-1,(int)((event.getY()-target.top)*screen.getHeight()/target.height())));}
            // Down presses button 1, up and cancel release it, and any other action is a plain
            // move; the base handler then detects the long press and performs the click on up.
            int action=event.getActionMasked();int flags=PTR_FLAGS_MOVE;switch(action){case MotionEvent.ACTION_DOWN:flags=PTR_FLAGS_DOWN|PTR_FLAGS_BUTTON1;break;case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:flags=PTR_FLAGS_BUTTON1;break;}
            LibFreeRDP.freerdp_send_cursor_event(id,cursorX,cursorY,flags);super.onTouchEvent(event);return true;
        }
        @Override public boolean performClick(){super.performClick();return true;}
        /**
         * Sends a button-2 press and release at the last touched remote position; a long press
         * triggers it too.
         */
        void rightClick(){long id=instance.get();if(id!=0&&connected){LibFreeRDP.freerdp_send_cursor_event(id,cursorX,cursorY,PTR_FLAGS_DOWN|PTR_FLAGS_BUTTON2);LibFreeRDP.freerdp_send_cursor_event(id,cursorX,cursorY,PTR_FLAGS_BUTTON2);}}
        @Override public boolean onCheckIsTextEditor(){return true;}
        // Windows virtual-key codes: 8 = Backspace, 13 = Enter
        @Override public InputConnection onCreateInputConnection(EditorInfo a){a.inputType=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;a.imeOptions=EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            // Each committed character is sent as a Unicode key press and release, so composed or
            // non-Latin text needs no key mapping.
            return new BaseInputConnection(this,false){@Override public boolean commitText(CharSequence text,int p){long id=instance.get();if(id!=0&&connected)for(int i=0;i<text.length();i++){LibFreeRDP.freerdp_send_unicodekey_event(id,text.charAt(i),true);LibFreeRDP.freerdp_send_unicodekey_event(id,text.charAt(i),false);}return true;}
                // Each requested deletion becomes a Backspace press and release, capped at 50 per
                // call; after is ignored.
                @Override public boolean deleteSurroundingText(int before,int after){for(int i=0;i<Math.min(50,before);i++){key(8,true);key(8,false);}return true;}
                // Enter and Delete from the IME map to remote Enter and Backspace with their down
                // or up state; other keys use the default handling.
                @Override public boolean sendKeyEvent(KeyEvent event){if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER)key(13,event.getAction()==KeyEvent.ACTION_DOWN);else if(event.getKeyCode()==KeyEvent.KEYCODE_DEL)key(8,event.getAction()==KeyEvent.ACTION_DOWN);else return super.sendKeyEvent(event);return true;}};
        }
    }
}
