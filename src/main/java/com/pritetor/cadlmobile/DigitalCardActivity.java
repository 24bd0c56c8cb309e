/*
 * Shows the signed-in patron's library card. It sets the name and expiration text, flags an
 * expired account, picks a card background from the patron type and draws the patron's barcode
 * string as a CODE_128 image. The barcode is encoded inside a pre-draw listener on the card
 * background, because that view's width is only known once layout has run. encodeAsBitmap turns
 * the ZXing BitMatrix into pixels, and guessAppropriateEncoding tells it whether to pass a UTF-8
 * character-set hint. The user getters, the expiry check and both analytics trackers come from
 * BaseActivity.
 */
package com.pritetor.cadlmobile;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class DigitalCardActivity extends BaseActivity {
	ImageView iv;
	TextView tv, pName, pExp;
	/**
	 * Opaque ARGB colours, one per barcode module: set modules are painted BLACK and clear ones
	 * WHITE.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;
	boolean resume = false;
	LinearLayout bg;

	/**
	 * Rotates about the origin by angle degrees, and createBitmap sizes the result to the rotated
	 * bounds. For example, 90 degrees on a 200x100 bitmap gives 100x200; the final true turns on
	 * filtering.
	 */
	public Bitmap rotateImage(int angle, Bitmap bitmapSrc) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapSrc.getWidth(),
				bitmapSrc.getHeight(), matrix, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_digitalcard);

		bg = (LinearLayout) findViewById(R.id.barcodebg);
		iv = (ImageView) findViewById(R.id.barcode);
		tv = (TextView) findViewById(R.id.barcodeNum);
		pName = (TextView) findViewById(R.id.patronName);
		pExp = (TextView) findViewById(R.id.patronExpiration);

		pExp.setText("Expiration Date: " + getUserExpiration());
		pName.setText(getUserName());

		// The expired-account notice is shown, but the rest of onCreate still runs, so the card
		// and barcode are drawn anyway.
		if (isAccountExpired()) {
			showAccountExpired();
		}

		// The listener stays attached and returns true, so the barcode is encoded again before
		// each draw pass of this view tree, always at the current width.
		bg.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@SuppressWarnings("deprecation")
					public boolean onPreDraw() {
						// The barcode is 90 percent of the background width and a fixed 110 px
						// tall. For example, a 400 px background gives a 360x110 request.
						int width = (int) (bg.getWidth() * 0.9F);
						Bitmap bm = null;
						try {
							String barcode = getUserBarcode();
							bm = encodeAsBitmap(barcode, BarcodeFormat.CODE_128,
									width, 110);
							// encodeAsBitmap returns null for a null barcode or an unsupported
							// format, and the ImageView then shows no image.
							iv.setImageBitmap(bm);
							tv.setText(barcode);
						} catch (WriterException e) {
							e.printStackTrace();
						}

						return true;
					}

				});

		// getUserType must be a decimal integer string, or parseInt throws NumberFormatException.
		// Types 16 and 17 get yellow; 1 to 5, 10 and 15 get black; 50 gets blue; 18, 19 and any
		// other value get white.
		switch (Integer.parseInt(getUserType())) {
		case 16:
			bg.setBackgroundResource(R.drawable.card_yellow);
			break;
		case 17:
			bg.setBackgroundResource(R.drawable.card_yellow);
			break;
		case 15:
			bg.setBackgroundResource(R.drawable.card_black);
			break;
		case 1:
			bg.setBackgroundResource(R.drawable.card_black);
			break;
		case 2:
			bg.setBackgroundResource(R.drawable.card_black);
			break;
		case 3:
			bg.setBackgroundResource(R.drawable.card_black);
			break;
		case 4:
			bg.setBackgroundResource(R.drawable.card_black);
			break;
		case 5:
			bg.setBackgroundResource(R.drawable.card_black);
			break;
		case 10:
			bg.setBackgroundResource(R.drawable.card_black);
			break;
		case 18:
			bg.setBackgroundResource(R.drawable.card_white);
			break;
		case 19:
			bg.setBackgroundResource(R.drawable.card_white);
			break;
		case 50:
			bg.setBackgroundResource(R.drawable.card_blue);
			break;
		default:
			bg.setBackgroundResource(R.drawable.card_white);
			break;
		}

		gaTracker.setScreenName("Your Library Card");
		gaTracker.send(new HitBuilders.AppViewBuilder().build());

	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.setCurrentScreen(this, "Your Library Card",
				"Your Library Card Screen");
	}

	/**
	 * Returns null when contents is null or when MultiFormatWriter rejects the format with
	 * IllegalArgumentException. Text that fits in Latin-1 is encoded with no hints, so the writer
	 * uses its default character set.
	 */
	Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width,
			int img_height) throws WriterException {
		if (contents == null) {
			return null;
		}
		Map<EncodeHintType, Object> hints = null;
		String encoding = guessAppropriateEncoding(contents);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;
		try {
			result = writer.encode(contents, format, img_width, img_height,
					hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}
		// The bitmap size comes from the matrix the writer returns, not from the requested
		// img_width and img_height.
		int width = result.getWidth();
		int height = result.getHeight();
		// Pixels are stored row by row, so module (x, y) lands at y*width + x. For example, with
		// width 360, point (5, 2) is index 725.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Returns "UTF-8" as soon as any char is above 0xFF, that is outside ISO-8859-1, and null
	 * otherwise. "ABC123" gives null, and so does "é" (0xE9), so only wider characters trigger the
	 * hint.
	 */
	private static String guessAppropriateEncoding(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}
}
