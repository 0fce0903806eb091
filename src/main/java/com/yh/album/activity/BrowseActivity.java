/*
 * Lets the user fill a template's text and image slots, then renders the template video through a
 * DrawPadAEExecute. The template, element list and file paths arrive in the launching intent:
 * initData derives the asset paths and the video length, and addElementViews builds one tappable
 * tile per element. Text tiles open an input dialog and image tiles go through the photo wall and
 * crop screens; both write into the element at editIndex. Once every slot is filled,
 * loadComposition puts the user's bitmaps into a Lottie composition and runDrawPad renders it to
 * editTmpPath. exportType then decides whether the finished file is previewed in the player or
 * handed to the final video screen.
 */
package com.yh.album.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayer;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.lansosdk.box.DrawPad;
import com.lansosdk.box.onDrawPadCompletedListener;
import com.lansosdk.box.onDrawPadProgressListener;
import com.lansosdk.videoeditor.DrawPadAEExecute;
import com.lansosdk.videoeditor.DrawPadVideoExecute;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.SDKFileUtils;
import com.tangdou.datasdk.model.Template;
import com.yh.album.R;
import com.yh.album.app.BaseActivity;
import com.yh.album.basic.dialog.InputTextDialog;
import com.yh.album.basic.utils.ActivityNavigator;
import com.yh.album.basic.utils.AndroidUtils;
import com.yh.album.basic.utils.BitmapUtils;
import com.yh.album.basic.utils.FileUtils;
import com.yh.album.basic.utils.ImageLoader;
import com.yh.album.basic.utils.ToastUtil;
import com.yh.album.models.TemplateElement;
import com.yh.album.player.MyPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.soulwolf.widget.ratiolayout.RatioDatumMode;
import net.soulwolf.widget.ratiolayout.widget.RatioLinearLayout;

/**
 * Callbacks share state through fields: editIndex ties a tapped tile to the dialog or activity
 * result that fills it, and exportType ties a render request to how its completion is handled.
 */
public class BrowseActivity extends BaseActivity {

    ImageView picView;

    EditText editContent;
    LinearLayout elementContainer;
    LinearLayout playerBackground;

    MyPlayer player;

    ImageView restartButton;

    ImageView playButton;

    TextView finishButton;
    LinearLayout restartLayout;

    ProgressBar progressBar;
    TextView progressText;
    DrawPadVideoExecute videoExecute;
    LottieAnimationView animation;
    DrawPadAEExecute aeExecute;

    /**
     * Template slots read from the intent. addElementViews treats type 1 as text and any other
     * type as an image, while allElementsFilled treats type 0 as an image and any other type as
     * text.
     */
    private ArrayList<TemplateElement> elements;
    /**
     * Output of every render, created once in initData, so a preview render and an export render
     * write to the same file.
     */
    private String editTmpPath;
    private String tag = "BrowseActivity";
    long startTime = 0;
    /**
     * Milliseconds used as the denominator of the progress percentage; it stays at 20 seconds
     * unless initData reads the template video's length.
     */
    long duration = 20 * 1000;
    private MediaPlayer mediaPlayer = null;


    private boolean isRestarting = false;
    private MediaMetadataRetriever retriever;
    private String templateDir = "";
    private String dataJsonPath = "";
    private Template template = null;
    private String exportPath = "";
    private String diseVideoPath = "";
    private String videoPath = "";
    private String maskPath = "";
    private String picPath = "";
    /**
     * 1 means preview the result in the player, 2 means hand it to the final video screen; -1
     * until the first render.
     */
    private int exportType = -1;
    /**
     * Index into both elements and elementContainer's children; the two line up because
     * addElementViews adds exactly one view per element, in list order.
     */
    private int editIndex = -1;
    private InputTextDialog inputDialog;

    /**
     * Order matters: initData sizes the player, so findViews must run first, and addElementViews
     * needs the elements that initData reads from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        findViews();
        initData();
        addElementViews();
        initEvents();
    }

    private void findViews() {
        picView = findViewById(R.id.iv_pic);
        editContent = findViewById(R.id.edt_content);
        elementContainer = findViewById(R.id.ll_element);
        playerBackground = findViewById(R.id.ll_player_bg);
        player = findViewById(R.id.ijk);
        restartButton = findViewById(R.id.iv_reStart);
        playButton = findViewById(R.id.iv_play);
        finishButton = findViewById(R.id.tv_finish);
        restartLayout = findViewById(R.id.ll_reStart);
        progressBar = findViewById(R.id.executeVideoProgressBar);
        progressText = findViewById(R.id.tv_executeVideoProgress);
    }


    private void initEvents() {
        bindClickListeners();
    }


    @Override
    protected void onResume() {
        super.onResume();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.hideKeyboard(BrowseActivity.this);
            }
        }, 150);
    }

    /**
     * Play and finish both refuse to render until allElementsFilled passes; play renders with
     * exportType 1 (preview), finish goes through startExport with exportType 2.
     */
    private void bindClickListeners() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allElementsFilled()) {
                    loadComposition(1);
                }
            }
        });
        findViewTyped(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitBrowse();
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allElementsFilled()) {
                    startExport();
                }
            }
        });
    }

    /**
     * The finish button is disabled for one second, so repeated taps in that window do not start
     * more renders; exportType 2 makes the completion handler call returnResult.
     */
    void startExport() {
        finishButton.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishButton.setEnabled(true);
            }
        }, 1000);
        isRestarting = true;
        loadComposition(2);
    }

    @Override
    public void onBackPressed() {
        if (!JZVideoPlayer.backPress()) {
            exitBrowse();
        }
    }

    /**
     * Temp files are deleted only while exportPath is empty; an exception during deletion is
     * printed and finish() still runs.
     */
    private void exitBrowse(){

        try {
            if (tempFiles != null && tempFiles.size() > 0 && TextUtils.isEmpty(exportPath)) {
                for (int i = 0; i < tempFiles.size(); i++) {
                    FileUtils.deleteFile(tempFiles.get(i));
                }
                tempFiles.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }


    private void setControlsVisible(boolean b) {
    }


    /**
     * Passes the rendered file to the final video screen under the "videopath" key and closes this
     * screen.
     */
    private void returnResult() {
        HashMap<String, Object> maps = new HashMap<>();
        maps.put("videopath", editTmpPath);
        ActivityNavigator.startFinalVideo(this, maps);
        finish();
    }


    /**
     * Each click listener captures its own final index, so a tap sets editIndex to that tile's
     * position. Text tiles use a fixed 3:4 ratio; image tiles use the element's own width and
     * height so the tile matches the crop shape.
     */
    private void addElementViews() {
        if (elements.size() > 0) {
            for (int i = 0; i < elements.size(); i++) {
                final View itemView = getLayoutInflater().inflate(R.layout.template_element_item, null);
                ImageView iv_img = itemView.findViewById(R.id.iv_img);
                TextView tv_elementName = itemView.findViewById(R.id.tv_name);
                RatioLinearLayout rl_item = itemView.findViewById(R.id.rl_item);
                final TemplateElement item = elements.get(i);
                if (item.getType() == 1) {
                    tv_elementName.setText("文字");
                    iv_img.setImageResource(R.drawable.icon_font);
                    final int index = i;
                    rl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editIndex = index;
                            // Prefers the user's earlier input and falls back to the template's
                            // default text, so reopening a tile shows the current value.
                            String text = elements.get(index).getEdittext();
                            if (TextUtils.isEmpty(text)) {
                                text = elements.get(index).getText();
                            }
                            showInputDialog(text);
                        }
                    });
                    rl_item.setRatio(RatioDatumMode.DATUM_HEIGHT, 3, 4);
                } else {
                    tv_elementName.setText("图片");
                    iv_img.setImageResource(R.drawable.icon_img);
                    final int index = i;
                    rl_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editIndex = index;
                            ActivityNavigator.startPhotoWall(BrowseActivity.this);
                        }
                    });

                    rl_item.setRatio(RatioDatumMode.DATUM_HEIGHT, item.getWidth(), item.getHeight());
                }
                elementContainer.addView(itemView);
            }
        }

    }

    /**
     * The dialog is shown only when it has a window; the prefill is applied after show(), and an
     * empty text leaves the field as the dialog creates it.
     */
    private void showInputDialog(String text) {

        inputDialog = new InputTextDialog(activity, R.style.Dialog_Fullscreen);
        inputDialog.setListener(inputListener);
        Window window = inputDialog.getWindow();
        if (window != null) {
            inputDialog.setCancelable(true);
            inputDialog.show();
            if (!TextUtils.isEmpty(text)) {
                inputDialog.getEditText().setText(text);
            }
        }
    }

    /**
     * Only non-empty submissions are stored, so submitting an empty text leaves the slot unfilled;
     * a stored text replaces the tile's icon and becomes its label.
     */
    private InputTextDialog.InputBoxListener inputListener = new InputTextDialog.InputBoxListener() {
        @Override
        public void onTextSubmitted(String text) {
            if (!TextUtils.isEmpty(text)) {
                elements.get(editIndex).setEdittext(text);
                View childAt = elementContainer.getChildAt(editIndex);
                childAt.findViewById(R.id.iv_img).setVisibility(View.GONE);
                TextView textView = childAt.findViewById(R.id.tv_name);
                textView.setText(text);
            }
        }

        @Override
        public void onKeyboardVisibilityChanged(boolean visibility) {

        }

        @Override
        public void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        }

    };

    /**
     * Deleted by exitBrowse when nothing was exported.
     */
    private ArrayList<String> tempFiles = new ArrayList<>();
    private ArrayList<String> tempPaths = new ArrayList<>();

    /**
     * template must be non-null, because its width and height are read unconditionally below. When
     * template_dir is missing or absent, the asset paths stay empty and duration keeps its
     * default.
     */
    @SuppressLint("SetTextI18n")
    private void initData() {
        templateDir = getIntent().getStringExtra("template_dir");
        dataJsonPath = getIntent().getStringExtra("datajson_path");
        template = (Template) getIntent().getSerializableExtra("template");
        elements = getIntent().getParcelableArrayListExtra("element");
        editTmpPath = SDKFileUtils.newFilePath(FileUtils.getVideoPath(), ".mp4");

        Log.d(tag, "onCreate: editTmpPath = " + editTmpPath);

        if (!TextUtils.isEmpty(templateDir) && FileUtils.fileExists(templateDir)) {
            videoPath = templateDir + "/video.mp4";
            diseVideoPath = templateDir + "/dise.mp4";
            maskPath = templateDir + "/mask.mp4";
            picPath = templateDir + "/pic.jpg";


            // vDuration is converted to milliseconds, e.g. 12.5 becomes 12500, which
            // ProgressListener then compares against elapsed render time.
            MediaInfo info = new MediaInfo(videoPath);
            info.prepare();
            duration = (long) (info.vDuration * 1000);

            File videoFile = new File(videoPath);
            File maskFile = new File(maskPath);
            File backPic = new File(picPath);

            Log.d(tag, "initdata:   videoFile = " + videoFile.exists() + "  " + videoFile.toString() + "    maskFile = " + maskFile.exists()
                    + "   " + maskFile.toString() + "    backPic  = " + backPic.exists() + "   " + backPic.toString());
        }

        // Taller-than-wide templates size the player by height, others by width; e.g. 720x1280
        // takes the DATUM_HEIGHT branch.
        if (template.getHeight() > template.getWidth()) {
            player.datumMode = RatioDatumMode.DATUM_HEIGHT;
            player.setRatio(RatioDatumMode.DATUM_HEIGHT, template.getWidth(), template.getHeight());
        } else {
            player.datumMode = RatioDatumMode.DATUM_WIDTH;
            player.setRatio(RatioDatumMode.DATUM_WIDTH, template.getWidth(), template.getHeight());
        }

    }

    /**
     * Stops at the first unfilled slot with a toast and returns false; an empty element list
     * counts as filled.
     */
    private boolean allElementsFilled() {
        if (elements.size() > 0) {
            for (int i = 0; i < elements.size(); i++) {
                final TemplateElement item = elements.get(i);

                if (item.getType() == 0) {
                    if (TextUtils.isEmpty(item.getPicpath())) {
                        ToastUtil.getInstance().showToastMessage("请先全部选择好素材");
                        return false;
                    }
                } else {
                    if (TextUtils.isEmpty(item.getEdittext())) {
                        ToastUtil.getInstance().showToastMessage("请先全部选择好素材");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * On completion the play button and the dashed background come back; once playing, any render
     * progress views still shown are hidden, along with the play button.
     */
    private void playVideo(String path) {
        if (TextUtils.isEmpty(path)) return;

        player.setUp(path, 0, "");
        player.setStatePlayerListener(new MyPlayer.StateListener() {
            @Override
            public void onStateAutoComplete() {
                Log.i(tag, "onStateAutoComplete: ");
                setPlayButtonVisibility(View.VISIBLE);
                playerBackground.setBackgroundResource(R.drawable.shape_dash_line);
                setControlsVisible(false);
            }

            @Override
            public void onStatePlaying() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setControlsVisible(true);
                    }
                }, 100);
                if (progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                }
                playerBackground.setBackgroundColor(getResources().getColor(R.color.transparent));
                setPlayButtonVisibility(View.GONE);
            }
        });
        player.startVideo();
    }

    /**
     * With a data file, the composition loads asynchronously and rendering starts only inside its
     * callback; if the file cannot be opened, the exception is printed and nothing renders.
     * Without a data file, rendering starts at once and no new animation is built.
     */
    private void loadComposition(int type) {
        exportType = type;
        if (!TextUtils.isEmpty(dataJsonPath) && FileUtils.fileExists(dataJsonPath)) {
            animation = new LottieAnimationView(getApplicationContext());
            animation.setImageAssetsFolder("images");

            try {
                LottieComposition.Factory.fromInputStream(new FileInputStream(dataJsonPath), new OnCompositionLoadedListener() {
                    @Override
                    public void onCompositionLoaded(LottieComposition composition) {
                        animation.setComposition(composition);
                        Bitmap bitmap = null;
                        if (elements.size() > 0) {
                            for (int i = 0; i < elements.size(); i++) {
                                final TemplateElement item = elements.get(i);
                                if (item.getType() == 0) {
                                    if (!TextUtils.isEmpty(item.getPicpath())) {
                                        bitmap = BitmapUtils.loadBitmap(item.getPicpath());
                                    }
                                    Log.i(tag, "onCompositionLoaded: 图片 " + i);
                                } else {
                                    if (!TextUtils.isEmpty(item.getEdittext())) {
                                        bitmap = createTextBitmap(item.getWidth(), item.getHeight(),
                                                item.getEdittext(), Integer.valueOf(item.getSize()), item.getColor(), item.getBgColor());
                                    }
                                    Log.i(tag, "onCompositionLoaded: 文字 " + i);
                                }

                                if (bitmap != null) {
                                    // The asset id is image_ plus the element's list index, so
                                    // element i replaces the composition's image_i.
                                    animation.updateBitmap("image_" + i, bitmap);
                                    Log.i(tag, "onCompositionLoaded: " + i + " " + animation.getImageAssetsFolder());
                                }
                            }
                        }
                        runDrawPad();
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            runDrawPad();
        }
    }

    /**
     * Template type 0 renders with no background video, type 1 over video.mp4, type 2 over
     * dise.mp4. The MV layer (video plus mask) is added only when initData set both paths, i.e.
     * when the template directory existed.
     */
    private void runDrawPad() {
        if (template.getType() == 0) {
            aeExecute = new DrawPadAEExecute(getApplicationContext(), editTmpPath);
        } else if (template.getType() == 1) {
            aeExecute = new DrawPadAEExecute(getApplicationContext(), videoPath, editTmpPath);
        } else if (template.getType() == 2) {
            aeExecute = new DrawPadAEExecute(getApplicationContext(), diseVideoPath, editTmpPath);
        }
        aeExecute.addAELottieLayer(animation);


        if (!TextUtils.isEmpty(videoPath) && !TextUtils.isEmpty(maskPath)) {
            aeExecute.addMVLayer(videoPath, maskPath);
        }

        aeExecute.setDrawPadProgressListener(new onDrawPadProgressListener() {
            @Override
            public void onProgress(DrawPad v, long currentTimeUs) {
                Log.i(tag, "onProgress: currentTimeUs");
                int percent = Math.round((float) currentTimeUs / aeExecute.getDuration() * 100);
                if (percent < 100)
                    progressText.setText("" + percent);
                Log.i(tag, "currenttime us :" + currentTimeUs + " percent:" + percent);
            }
        });
        aeExecute.setDrawPadCompletedListener(new DrawPadCompletedListener());
        // replaces the progress listener set above
        aeExecute.setDrawPadProgressListener(new ProgressListener());
        aeExecute.start();
    }

    /**
     * Converts render time to a percentage of the template length: currentTimeUs / 1000 gives
     * milliseconds, e.g. 7,500,000 us against a duration of 15000 ms gives 7500 / 15000 * 100 =
     * 50. The value is capped at 99, and the progress views are hidden when the preview starts
     * playing.
     */
    private class ProgressListener implements onDrawPadProgressListener {

        @Override
        public void onProgress(DrawPad v, long currentTimeUs) {
            Log.d(tag, "onProgress: -- " + (currentTimeUs / 1000));
            try {
                setPlayButtonVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                int percent = Math.round((float) currentTimeUs / 1000 / duration * 100);
                percent = percent > 99 ? 99 : percent;
                progressText.setText(percent + "%");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the output file's media info if it can be read and releases videoExecute if one is
     * held, then acts on exportType.
     */
    private class DrawPadCompletedListener implements onDrawPadCompletedListener {

        @Override
        public void onCompleted(DrawPad v) {
            Log.d(tag, "DrawPadCompletedListener  onCompleted: ---exe time   " + (System.currentTimeMillis() - startTime));
            MediaInfo info = new MediaInfo(editTmpPath);
            if (info.prepare()) {
                Log.d(tag, "DrawPadCompletedListener:  -  editTmpPath = " + info.toString());
            }

            if (videoExecute != null) {
                videoExecute.release();
                videoExecute = null;
            }

            // type 1 previews the result here, any other type passes it on
            if (exportType == 1) {
                playVideo(editTmpPath);
            } else {
                returnResult();
            }
        }
    }

    private void setPlayButtonVisibility(int visibility) {
        playButton.setVisibility(visibility);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases every JZVideoPlayer instance when the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setControlsVisible(false);
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    protected void onDestroy() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * A result under request code 217 carries a picked image path, which goes to the crop screen
     * at the edited element's size when the image passes isLargeEnough(320, 180); otherwise a
     * can_not_crop toast appears. A result under code 207 carries the path that gets stored in the
     * slot.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 217 && data != null) {
                String path = data.getStringExtra("path");
                if (!TextUtils.isEmpty(path)) {
                    if (BitmapUtils.isLargeEnough(path, 320, 180)) {
                        ActivityNavigator.startCrop(this, path, elements.get(editIndex).getWidth(), elements.get(editIndex).getHeight());
                    } else {
                        Toast.makeText(this, R.string.can_not_crop, Toast.LENGTH_SHORT).show();
                    }
                }

            }
            if (requestCode == 207 && data != null) {
                String path = data.getStringExtra("path");
                Log.i(tag, "onActivityResult: path---" + path);
                setElementPicture(path);
            }
        }
    }

    /**
     * Shows the image as a circular thumbnail in the edited tile and records the path, which makes
     * that slot count as filled.
     */
    private void setElementPicture(String path) {
        if (TextUtils.isEmpty(path)) return;

        View childAt = elementContainer.getChildAt(editIndex);

        ImageLoader.loadCircleImage(path, childAt.findViewById(R.id.iv_pic));
        elements.get(editIndex).setPicpath(path);
    }

    /**
     * Empty inputs fall back to defaults: a transparent background, a black colour, a size of 20
     * and a 50x50 bitmap; a colour without "#" gets one, so "ff0000" becomes "#ff0000".
     * Color.parseColor throws on a string it cannot parse. The caller parses size with
     * Integer.valueOf, so a non-numeric size throws before this runs.
     */
    private Bitmap createTextBitmap(int w, int h, String text, int textSize, String color, String bgColor) {
        if (TextUtils.isEmpty(bgColor))
            bgColor = "#00000000";
        if (TextUtils.isEmpty(color))
            color = "#000000";
        else if (!color.contains("#"))
            color = "#" + color;
        if (TextUtils.isEmpty(text))
            text = "西瓜相册";
        if (textSize == 0)
            textSize = 20;
        if (w == 0)
            w = 50;
        if (h == 0)
            h = 50;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(Color.parseColor(bgColor));

        Typeface typeface = Typeface.create("宋体", Typeface.BOLD);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(typeface);

        textPaint.setColor(Color.parseColor(color));

        textPaint.setTextSize(textSize);
        Rect textBound = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBound);
        float textWidth = textPaint.measureText(text);
        // Centres horizontally by measured width, e.g. a 200-wide bitmap with 80-wide text starts
        // at x = 60.
        float x = (bitmap.getWidth() - textWidth) / 2;


        int height = (bitmap.getHeight());
        // Places the baseline so the text bounds sit vertically centred: height 100 with bounds 30
        // high gives baseY 65, so the glyph box spans about 35 to 65.
        int baseY = ((textBound.height()) + height) / 2;

        canvas.drawText(text, x, baseY, textPaint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return bitmap;

    }


}
