/*
 * Shows a numeric PIN keypad as two popup windows over an anchor view: a title image that takes no
 * touches, and a touchable four-row table whose ten digit buttons are placed in random order. init
 * must run first to store the context, listener and pixel geometry. show then checks whether a
 * popup can be displayed, retrying every 200 ms, clears the shared SecureInputBuffer, builds the
 * views once and shuffles them. Button listeners call back into onButtonClick, deleteLast and
 * shuffleNumbers, which update the buffer and report only a mask string and the digit count.
 * dismissPopups closes the windows and nulls them so the next show rebuilds.
 */
package app.keypad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.activation.ui.ButtonDrawables;

import java.security.SecureRandom;

/**
 * 보안 키보드 UI
 */
public class KeyPadBase {
	/**
	 * Log tag for debugLog and Log.e; debug lines appear only while the buffer's debug flag is on.
	 */
	String tag = "NumberKeyPadPopupTypeA 20150220";

	/**
	 * The image names below are built from this folder prefix and handed to ButtonDrawables as
	 * normal and pressed pairs.
	 */
	String imageDir = "keypad_popup_num_a/";
	String titleImage = imageDir + "top_title.png";
	// 0 ~ 9 버튼 이미지 이름 앞부분
	String numberImagePrefix = imageDir + "btn_no_";
	String sortImage = imageDir + "btn_no_sort.png";
	String sortPressImage = imageDir + "btn_no_sort_press.png";
	String deleteImage = imageDir + "btn_no_delete.png";
	String deletePressImage = imageDir + "btn_no_delete_press.png";

	/**
	 * Set by init; context builds every view, and anchorView is the reference passed to each
	 * popup's showAtLocation and update.
	 */
	Context context = null;
	View anchorView = null;

	/**
	 * Pixel geometry from init: offsetY is the title's top, height the title strip, cellWidth and
	 * cellHeight one button; the keypad is always three cells wide and four tall.
	 */
	private int offsetY;
	private int height;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Recreated by buildTable; the rows are filled only by shuffleNumbers.
	 */
	private TableLayout container;
	private TableRow row1;
	private TableRow row2;
	private TableRow row3;
	private TableRow row4;
	private ImageView titleView = null;
	/**
	 * The index equals the digit and the view id, so a button keeps its value wherever the shuffle
	 * places it.
	 */
	private ImageButton[] numberButtons = new ImageButton[10];
	private Button sortButton;
	private Button deleteButton;
	/**
	 * probePopup lives only during canShowPopup; titlePopup also acts as the built flag, since
	 * show calls createPopup only while it is null.
	 */
	private PopupWindow probePopup = null;
	private PopupWindow titlePopup = null;
	private PopupWindow buttonPopup = null;
	/**
	 * -1 asks PopupWindow for its default animation style.
	 */
	private int animationStyle = -1;

	/**
	 * Singleton, so every keypad instance writes into the same buffer.
	 */
	SecureInputBuffer inputBuffer = SecureInputBuffer.getInstance();
	KeyPadListener listener = null;
	protected boolean showing = false;
	/**
	 * Counts failed show attempts in the current retry chain; SecureKeyPad.start resets it to 0.
	 */
	protected int runCount = 0;

	/**
	 * 내부 함수.
	 */
	private void createPopup() {
		// Each popup wraps an existing view, so the views come first; buttons are not put into
		// rows here, shuffleNumbers does that.
		buildTable();

		// 셀 크기지정.
		TableRow.LayoutParams trP = new TableRow.LayoutParams(cellWidth, cellHeight);

		// 'TOP 이미지 세팅.
		titleView = new ImageView(context);
		// The title and all twelve buttons share this single-cell params object.
		titleView.setLayoutParams(trP);
		// 누름효과 없는 이미지로 한다.
		StateListDrawable backDrawable = ButtonDrawables.createButtonDrawable(context, titleImage, titleImage);
		titleView.setBackgroundDrawable(backDrawable);

		// 숫자버튼 세팅
		for (int i = 0; i < 10; i++) {
			numberButtons[i] = new ImageButton(context);
			numberButtons[i].setLayoutParams(trP);

			StateListDrawable stateBack = ButtonDrawables.createButtonDrawable(context, numberImagePrefix + i + ".png", numberImagePrefix + i + "_press.png");

			numberButtons[i].setBackgroundDrawable(stateBack);
			numberButtons[i].setScaleType(ImageView.ScaleType.FIT_XY);
			numberButtons[i].setPadding(0, 0, 0, 0);
			// The id is the digit 0-9 that onButtonClick appends to the buffer.
			numberButtons[i].setId(i);
			numberButtons[i].setOnClickListener(new NumberClickListener(this));
		}

		// SORT 버튼 세팅.
		sortButton = new Button(context);
		sortButton.setLayoutParams(trP);
		StateListDrawable sortButtonBackground = ButtonDrawables.createButtonDrawable(context, sortImage, sortPressImage);
		sortButton.setBackgroundDrawable(sortButtonBackground);
		sortButton.setOnClickListener(new ShuffleClickListener(this));

		// DELETE 버튼 세팅
		deleteButton = new Button(context);
		deleteButton.setLayoutParams(trP);
		StateListDrawable deleteButtonBackground = ButtonDrawables.createButtonDrawable(context, deleteImage, deletePressImage);
		deleteButton.setBackgroundDrawable(deleteButtonBackground);
		deleteButton.setOnClickListener(new BackspaceClickListener(this));
		// A short press deletes one digit, a long press clears all of them.
		deleteButton.setOnLongClickListener(new ClearLongClickListener(this));

		titlePopup = null;
		buttonPopup = null;
		// Shown low at y 2000 first, then moved relative to the anchor; shuffleNumbers later sets
		// the final absolute position and size.
		titlePopup = new PopupWindow(titleView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The title takes no touch events; only buttonPopup is touchable.
		titlePopup.setTouchable(false);
		titlePopup.setAnimationStyle(animationStyle);
		titlePopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 2000);

		titlePopup.update(anchorView, 0, 0);

		buttonPopup = new PopupWindow(container, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonPopup.setTouchable(true);
		buttonPopup.setAnimationStyle(animationStyle);
		buttonPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 2000);

		buttonPopup.update(anchorView, 0, 0);

	}

	/**
	 * Appends the pressed button's id, which is its digit, to the masked buffer and reports only
	 * "*" with the new count, so the listener never sees the digit.
	 */
	final void onButtonClick(View view) {
		// 입력을 버퍼에 추가한다.
		inputBuffer.append(view.getId());

		// 보안키패드에서 result 에 문자열을 사용하지 않는다.
		listener.onResult("*", inputBuffer.inputCount);
	}

	/**
	 * Logs only while the shared buffer's debug flag is set.
	 */
	final void debugLog(String t, String s) {
		if (inputBuffer.isDebug()) {
			Log.d(t, s);
		}
	}

	/**
	 * 입력 시 제일 마지막것 하나 삭제.
	 */
	final void deleteLast() {
		// Even on an empty buffer the listener is called, with "" and count 0; otherwise the last
		// digit is dropped first, so a count of 3 becomes 2 and onResult("", 2) follows.
		int count;
		KeyPadListener l = null;
		if (inputBuffer.inputCount < 1) {
			l = listener;
			count = inputBuffer.inputCount;
		} else {
			inputBuffer.removeLast();
			// 보안키패드에서 result 에 문자열을 사용하지 않는다.
			l = listener;
			count = inputBuffer.inputCount;
		}
		l.onResult("", count);
	}

	final void shuffleNumbers() {
		// Builds a random permutation of 0-9 by drawing nextInt(10) until the value is not yet in
		// rand[0..i-1]; continue loop moves to the next slot after each accepted value, so each
		// digit appears exactly once.
		SecureRandom random = new SecureRandom();
		int[] rand = new int[10];
		boolean isDuplicated;
		loop: for (int i = 0; i < 10;) {
			while (true) {
				int v = random.nextInt(10);
				isDuplicated = false;

				for (int j = 0; j < i; j++) {
					if (rand[j] == v) {
						isDuplicated = true;
						break;
					}
				}

				if (isDuplicated == false) {
					rand[i] = v;
					i++;
					continue loop;
				}
			}
		}
		// Needs createPopup to have run. Positions are absolute: with offsetY 600, height 80 and
		// 160x100 cells, the title sits at (0,600) sized 480x80 and the buttons at (0,680) sized
		// 480x400.
		int OFFSET_Y = offsetY;

		titlePopup.update(0, OFFSET_Y, cellWidth * 3, height);
		buttonPopup.update(0, OFFSET_Y + height, cellWidth * 3, cellHeight * 4);

		// 모든 버튼들을 삭제
		row1.removeAllViews();
		row2.removeAllViews();
		row3.removeAllViews();
		row4.removeAllViews();

		// 섞인 순서로 숫자 버튼 추가, 마지막 줄은 SORT, 숫자, DELETE 순
		row1.addView(numberButtons[rand[0]]);
		row1.addView(numberButtons[rand[1]]);
		row1.addView(numberButtons[rand[2]]);
		row2.addView(numberButtons[rand[3]]);
		row2.addView(numberButtons[rand[4]]);
		row2.addView(numberButtons[rand[5]]);
		row3.addView(numberButtons[rand[6]]);
		row3.addView(numberButtons[rand[7]]);
		row3.addView(numberButtons[rand[8]]);
		row4.addView(sortButton);
		row4.addView(numberButtons[rand[9]]);
		row4.addView(deleteButton);
	}

	/**
	 * Only stores values; no views are created until show, and animationStyle is reset to the
	 * default each time.
	 */
	protected void init(Context context, KeyPadListener listener, View anchorView, int offsetY, int height, int cellWidth, int cellHeight) {
		this.context = context;
		this.listener = listener;
		this.anchorView = anchorView;
		this.offsetY = offsetY;
		this.height = height;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;

		animationStyle = -1;
	}

	/* 번호판 보여주기 */
	protected void show() {
		// 팝업을 띄울 수 없으면 200ms 후 다시 시도한다
		debugLog(tag, "ShowKeyPad() RUN_COUNT count=" + runCount);
		// With runCount at 0 the keypad tries up to seven times: six failures each raise runCount
		// and post a retry 200 ms later, and the seventh failure, at runCount 6, sets showing to
		// false and stops.
		if (canShowPopup() == false) {
			if (runCount > 5) {
				showing = false;
				return;
			}
			runCount++;
			// The no-argument Handler binds to the calling thread's Looper, so show must run on a
			// thread that has one, normally the UI thread.
			new Handler().postDelayed(new RetryShowRunnable(this), 200);
			return;
		}

		// Each show starts with an empty buffer and fresh mask keys.
		inputBuffer.clear();

		debugLog(tag, "ShowKeyPad() : popupTitle=" + titlePopup);
		// Popups are built only on the first show or after dismissPopups has nulled them.
		if (titlePopup == null) {
			createPopup();
		}

		debugLog(tag, "ShowKeyPad() : onRandomButtonClicked start");
		// Every show also reshuffles the digits and applies the final popup positions.
		shuffleNumbers();
		debugLog(tag, "ShowKeyPad() : onRandomButtonClicked end");

		debugLog(tag, "POPUP ShowKeyPad end... cur mem:" + getTotalMemory());
	}

	/**
	 * Heap memory the JVM currently holds, or -1 if the query throws; used only in a debug log.
	 */
	public long getTotalMemory() {
		long result = -1;
		try {
			result = Runtime.getRuntime().totalMemory();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/* show 가 가능한 상태인지 여부 확인 */
	protected boolean canShowPopup() {
		// Tries to show a throwaway 1x1 popup where the real ones go; if showAtLocation or update
		// throws, the window cannot host a popup yet and false is returned. The probe is dismissed
		// in both outcomes.
		TableLayout layout = new TableLayout(context);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(1, 1);
		layout.setLayoutParams(layoutParams);
		layout.setBackgroundColor(Color.rgb(0, 0, 0));
		try {
			probePopup = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			probePopup.setTouchable(false);
			probePopup.setAnimationStyle(animationStyle);
			probePopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 2000);
			probePopup.update(anchorView, 0, 2001);
		} catch (Exception e) { // 띄우기에 실패하면 아직 표시할 수 없는 상태
			// The inner try swallows any failure from dismiss, including a null probePopup.
			try {
				probePopup.dismiss();
				probePopup = null;
			} catch (Exception ee) {
			}

			return false;
		}

		// 테스트로 띄운 것은 삭제
		try {
			probePopup.dismiss();
			probePopup = null;
		} catch (Exception e) {
		}

		return true;

	}

	// 테이블 생성..
	public void buildTable() {
		// Called from createPopup; replaces any earlier container and rows.
		container = new TableLayout(context);
		debugLog(tag, "new Table Layout using getApplicationContext()");
		TableRow.LayoutParams tlP = new TableRow.LayoutParams(cellWidth * 3, cellHeight * 4);
		container.setLayoutParams(tlP);
		container.setBackgroundColor(Color.rgb(241, 241, 241));

		row1 = new TableRow(context);
		row2 = new TableRow(context);
		row3 = new TableRow(context);
		row4 = new TableRow(context);
		// Height 0 with weight 1 makes the four rows share the container height equally: with
		// cellHeight 100 the container is 400 and each row is 100.
		TableLayout.LayoutParams trP = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f);

		container.addView(row1, trP);
		container.addView(row2, trP);
		container.addView(row3, trP);
		container.addView(row4, trP);
	}

	/* 번호판 사라지게 하기 */
	protected void dismissPopups() {
		// Each popup is closed in its own try, so one failing dismiss does not leave the others
		// open; the fields are nulled so the next show builds new views.
		debugLog(tag, "StopKeyPad");

		debugLog(tag, "Before Title dismiss");
		try {
			if (probePopup != null) {
				debugLog(tag, "popupTest dismiss");
				probePopup.dismiss();
				probePopup = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(tag, "popupTest.dismiss() exception:" + e);
		}

		// Title 이미지 없애기
		try {
			if (titlePopup != null) {
				debugLog(tag, "Title dismiss");
				titlePopup.dismiss();
				titlePopup = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(tag, "popupTitle.dismiss() exception:" + e);
		}

		// 버튼들 없애기
		try {
			if (buttonPopup != null) {
				debugLog(tag, "popupButtonBase dismiss");
				buttonPopup.dismiss();
				buttonPopup = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(tag, "popupButtonBase.dismiss() exception:" + e);
		}

		// 이미지 자원 없애기
		debugLog(tag, "Release Images");
		try {
			// Recycled only after the popups showing these images are closed.
			ButtonDrawables.recycleCache();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(tag, "ImageUtilPopup.releaseImages() exception:" + e);
		}
	}

}
