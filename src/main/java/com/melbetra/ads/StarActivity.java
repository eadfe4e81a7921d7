/*
 * Shows one starred feed item's image full screen and lets the user unstar, save, share, search or
 * close it. onCreate wires the bar buttons, reads the FeedItem passed under "extra-data" into
 * showData and loads its image with Glide. 800 ms later it adds a draggable, initially invisible
 * text box and hides the progress indicator. Tapping the outline layout toggles the top and bottom
 * menus together. Every exit goes through closeShow, which returns showData with resultCode:
 * RESULT_OK after an unstar, RESULT_CANCELED otherwise.
 */
package com.melbetra.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import app.feed.DebugTrace;
import app.feed.model.FeedItem;
import app.debug.DebugLog;
import lib.util.file.name.FileNames;

import java.io.File;
import java.io.FileOutputStream;

public class StarActivity extends Activity {
    // Data
    public ImageView showView = null;
    /**
     * Set by loadShow and read by undoStar (starId), saveShow (imageUrl), searchStar (searchData)
     * and closeShow; each of them fails into its own catch block if this is still null.
     */
    public FeedItem showData = null;
    // UI
    public EditText inputText;
    // Event
    public RelativeLayout outlineLayout;
    // Tuning
    public int dragX, dragY = 0;
    /**
     * Starts as RESULT_CANCELED, and undoStar is the only method in the class that changes it;
     * closeShow hands it to setResult.
     */
    public int resultCode = Activity.RESULT_CANCELED;

    // 좋아요 해제
    public final void undoStar() {
        // Removes the star row from the private "cube" SQLite database, then closes the screen
        // after 800 ms with RESULT_OK so the caller can tell the item was unstarred.
        DebugLog.trace("undoStar () @", getClass());
        Context context = getApplicationContext();

        try {
            Toast.makeText(context, getString(R.string.message_deleting), Toast.LENGTH_SHORT).show();

            SQLiteDatabase database = this.openOrCreateDatabase("cube", MODE_PRIVATE, null);
            // Deletes every row of table cube whose star column equals starId, so duplicate rows
            // for the same id all go.
            database.execSQL("DELETE FROM cube WHERE star = " + showData.starId);
            database.close();

            // 이벤트
            resultCode = Activity.RESULT_OK;

            // 지연 실행
            android.os.Handler handler = new android.os.Handler();

            // The no-argument Handler uses the calling thread's looper, the main thread for a
            // button click, so closeShow runs on the UI thread 800 ms later.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // 종료
                    closeShow();
                }
            }, 800);
        } catch (Exception e) {
            // A failure here is only printed; if it happens before resultCode is set, the result
            // stays RESULT_CANCELED and no close is scheduled.
            e.printStackTrace();
        }
    }

    // 텍스트박스 초기화
    @SuppressLint("ClickableViewAccessibility")
    public final void initText() {
        // Builds the text box that saveShow can burn into the image; until this runs, inputText is
        // null.
        DebugLog.trace("initText () @", getClass());

        try {
            inputText = new EditText(this);

            inputText.setText("Hello");
            inputText.setTextColor(Color.WHITE);
            inputText.setGravity(Gravity.CENTER);
            // Hidden at first; saveShow draws the text only while this view is VISIBLE.
            inputText.setVisibility(View.INVISIBLE);

            // 이벤트
            inputText.setOnTouchListener(new View.OnTouchListener() {
                // Drags the box by keeping the finger's offset from its top-left margins. For
                // example, with leftMargin 100 and a touch at raw x 150, dragX is 50; moving to x
                // 200 sets leftMargin to 150.
                public boolean onTouch(View v, MotionEvent e) {
                    // 좌표
                    int x = (int) e.getRawX();
                    int y = (int) e.getRawY();

                    DebugTrace.mark();
                    final int action = e.getAction();

                    // Masking drops the pointer-index bits, so only the base action is compared.
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // The cast holds because the box always carries RelativeLayout params,
                            // set below and replaced by the MOVE case.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputText.getLayoutParams();
                            dragY = y - params.topMargin;
                            dragX = x - params.leftMargin;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            layoutParams.topMargin = y - dragY;
                            layoutParams.leftMargin = x - dragX;

                            // 이동
                            inputText.setLayoutParams(layoutParams);
                            break;
                    }

                    // Returning false leaves the event unconsumed, so the EditText still handles
                    // the touch itself.
                    return false;
                }
            });

            // 레이아웃
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            inputText.setLayoutParams(params);

            // 배치
            outlineLayout = findViewById(R.id.layout_outline);
            // Also stores the layout in the outlineLayout field; onCreate uses its own local
            // variable for the same view.
            outlineLayout.addView(inputText);

            // 중앙 배치
            inputText.measure(0, 0);

            int width = getWindow().getDecorView().getWidth();
            int height = getWindow().getDecorView().getHeight();

            // Centres horizontally across the decor view, e.g. (1080 − 200) / 2 = 440; if the
            // window is not yet laid out its width is 0 and x comes out negative.
            int x = (width - inputText.getMeasuredWidth()) / 2;
            inputText.setX(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 메뉴 표시
    public final void showMenu() {
        DebugLog.trace("showMenu () @", getClass());

        try {
            LinearLayout topLayout = findViewById(R.id.top_menu);
            LinearLayout bottomLayout = findViewById(R.id.bottom_menu);

            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 메뉴 숨김
    public final void hideMenu() {
        DebugLog.trace("hideMenu () @", getClass());

        try {
            LinearLayout topLayout = findViewById(R.id.top_menu);
            LinearLayout bottomLayout = findViewById(R.id.bottom_menu);

            topLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 메뉴 토글
    public final void toggleMenu() {
        DebugLog.trace("toggleMenu () @", getClass());

        try {
            LinearLayout bottomLayout = findViewById(R.id.bottom_menu);

            // Only the bottom menu is checked. INVISIBLE shows both menus, and any other state,
            // including GONE, hides both.
            if (View.INVISIBLE == bottomLayout.getVisibility()) {
                showMenu();
            } else {
                hideMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 갤러리 스캔
    public final void scanGallery(String path) {
        DebugLog.trace("scanGallery () @", getClass());

        try {
            // Asks the media scanner to index the file so it appears in the gallery.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));

            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 저장
    public final void saveShow(boolean isShare) {
        // Writes what the image view currently shows to a JPEG in the public Pictures directory,
        // with the text box drawn on it when visible. It then scans the file and, if isShare,
        // offers it through a share chooser. inputText must already exist, which it does only
        // after the delayed initText.
        DebugLog.trace("saveShow () @", getClass());
        Context context = getApplicationContext();

        try {
            // 파일명
            String fileName = FileNames.nameFor(showData.imageUrl);
            // The file name comes from the image URL, so saving the same item again reuses the
            // same path.
            String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            String filePath = imagePath + System.getProperty("file.separator") + fileName;
            File file = new File(filePath);

            ImageView imageView = findViewById(R.id.show);
            imageView.setDrawingCacheEnabled(true);

            // The drawing cache is the view's rendered bitmap, so the saved image has the view's
            // size and scaling, not the source file's.
            Bitmap bitmap = imageView.getDrawingCache();

            if (View.VISIBLE == inputText.getVisibility()) {
                // Converts view coordinates to bitmap coordinates; when the cache matches the
                // view, e.g. 1080 / 1080, the scale is 1.0.
                float scaleX = (float) bitmap.getWidth() / imageView.getWidth();
                float scaleY = (float) bitmap.getHeight() / imageView.getHeight();

                // 캔버스
                bitmap = bitmap.copy(bitmap.getConfig(), true);

                // The copy above is mutable, which a Canvas needs to draw into it.
                Canvas canvas = new Canvas(bitmap);
                canvas.setBitmap(bitmap);

                // 텍스트
                TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setTextSize(inputText.getTextSize());

                // 스케일
                int[] position = {0, 0};
                // Screen coordinates of the text box, scaled into the bitmap by the factors above.
                inputText.getLocationOnScreen(position);

                float positionX = position[0] * scaleX;
                float positionY = position[1] * scaleY;

                // 렌더링
                String lines[] = inputText.getText().toString().split(System.getProperty("line.separator"));

                for (String line : lines) {
                    // drawText treats y as the baseline of the line.
                    canvas.drawText(line, positionX, positionY, paint);

                    // Line height is descent minus the negative ascent, e.g. 10 − (−40) = 50 px
                    // per line.
                    positionY += paint.descent() - paint.ascent();
                }

                // 마무리
                canvas.save();
                canvas.restore();
            }

            try {
                // Returns false if the file already exists; the stream below then overwrites it.
                file.createNewFile();

                FileOutputStream outputStream = new FileOutputStream(file);
                // JPEG at quality 100; the copy returned from the bitmap is what gets written when
                // text was added.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                outputStream.close();

                // 알림
                Toast.makeText(context, getString(R.string.message_download) + " " + filePath, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Without a written file there is nothing to report, so no toast is shown.
                e.printStackTrace();
                // Nothing was saved, so there is nothing to scan or share.
                return;
            }

            // 갤러리 스캔
            scanGallery(filePath);

            // 공유
            if (isShare) {
                // The authority must match a FileProvider declared with the package name plus
                // ".provider", or getUriForFile throws and the outer catch swallows it.
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

                // 생성
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI without storage permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(intent, getString(R.string.label_menu_share)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 검색
    public final void searchStar() {
        DebugLog.trace("searchStar () @", getClass());

        try {
            // Opens the search screen on top of this one, passing the item's searchData under the
            // same "extra-data" key; this activity is not finished.
            Intent intent = new Intent(this, SearchActivity.class);

            intent.putExtra("extra-data", showData.searchData);
            startActivity(intent);

            // 애니메이션
            overridePendingTransition(R.anim.in_enter, R.anim.in_exit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 종료
    public final void closeShow() {
        DebugLog.trace("closeShow () @", getClass());

        try {
            Intent intent = new Intent();

            // Returns the item under the key it arrived with, so the caller can match the result
            // to its item.
            intent.putExtra("extra-data", showData);
            setResult(resultCode, intent);

            // 종료
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 메뉴 초기화
    public final void initBar() {
        DebugLog.trace("initBar () @", getClass());

        try {
            // 좋아요 해제
            Button unstarButton = findViewById(R.id.bar_unstar);

            // Each bar button delegates to one action method. Save and share share one code path
            // and differ only by the isShare flag.
            unstarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoStar();
                }
            });

            // 저장
            Button saveButton = findViewById(R.id.bar_save);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveShow(false);
                }
            });

            // 공유
            Button shareButton = findViewById(R.id.bar_share);

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveShow(true);
                }
            });

            // 검색
            Button searchButton = findViewById(R.id.bar_search);

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchStar();
                }
            });

            // 종료
            Button closeButton = findViewById(R.id.bar_close);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeShow();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 이미지 불러오기
    public final void loadShow() {
        // Must run after setContentView, since it looks up the show view.
        DebugLog.trace("loadShow () @", getClass());

        try {
            // 수신
            Intent intent = getIntent();
            // If the extra is missing, showData is null. Loading its picture below then throws,
            // and the exception is caught.
            showData = intent.getParcelableExtra("extra-data");

            // 적용
            showView = findViewById(R.id.show);

            // 렌더링
            Glide.with(this).load(showData.imageUrl).into(showView);
        } catch (Exception e) {
            // Failures are printed; the screen stays open with no image loaded.
            e.printStackTrace();
        }
    }

    // 인디케이터 숨기기
    public final void hideIndicator() {
        DebugLog.trace("hideIndicator () @", getClass());

        try {
            ProgressBar progressBar = findViewById(R.id.indicator);

            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: window features are requested before setContentView, and the bar and
        // image are set up before the delayed text box is added.
        super.onCreate(savedInstanceState);
        DebugLog.trace("onCreate () @", getClass());

        try {
            // 설정 (윈도우 설정)
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

            // Requests the same features through the Window object as well.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

            // 설정 (방향 설정)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // 배치
            setContentView(R.layout.activity_star);

            // 메뉴바 초기화
            initBar();
            // 이미지 불러오기
            loadShow();

            // 토글
            RelativeLayout outlineLayout = findViewById(R.id.layout_outline);

            // Taps on the background toggle both menus through toggleMenu.
            outlineLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 메뉴 토글
                    toggleMenu();
                }
            });

            // 지연 실행
            android.os.Handler handler = new android.os.Handler();

            // Runs 800 ms after creation on the main thread; before then inputText is null and
            // Save or Share fail into saveShow's catch.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // 텍스트박스 초기화
                    initText();

                    // 프로그레스 숨기기
                    hideIndicator();
                }
            }, 800);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.trace("onStart () @", getClass());
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugTrace.mark();

        boolean isOnline = false;

        try {
            // 연결
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            // 확인
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when no network is active, which counts as
            // offline.
            isOnline = ((networkInfo != null) && networkInfo.isConnected());
        } catch (Exception e) {
            // If the check itself throws, isOnline stays false and the warning is still shown.
            e.printStackTrace();
        }

        if (!isOnline) {
            Toast.makeText(this, "인터넷 연결을 확인하세요!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.trace("onPause () @", getClass());
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.trace("onStop () @", getClass());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.trace("onDestroy () @", getClass());

    }

    /**
     * Back goes through closeShow instead of the default handling, so the result and showData are
     * set before finish.
     */
    @Override
    public void onBackPressed() {
        DebugTrace.mark();

        // 종료
        closeShow();
    }
}
