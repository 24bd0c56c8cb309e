/*
 * Checks that the My Account menu lets the record and digital-card screens open only once an
 * account is linked. It also checks that the digital card shows the patron's data. The card test
 * runs a pre-draw pass on the card background, then reads the barcode bitmap back and decodes it
 * with ZXing. This proves the image encodes the card number as Code 128, rather than only showing
 * it as text. The last test relinks with several patron types to check the card colour chosen for
 * each and the expired-card alert.
 */
package com.pritetor.cadlmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The My Account menu and the digital card. */
public class AccountMenuTest extends JobTestSupport {

    @Test
    public void recordAndCardNeedALinkedAccount() {
        AccountActivity menu = start(AccountActivity.class);
        menu.findViewById(R.id.btnViewRecord).performClick();
        assertEquals("Account Not Linked", dialogTitle());
        menu.findViewById(R.id.btnDigitalCard).performClick();
        assertEquals("Account Not Linked", dialogTitle());
        // Both refusals only show a dialog; no activity has been started.
        assertEquals(null, nextStarted(menu));
        menu.findViewById(R.id.btnAccountSetup).performClick();
        assertEquals(AccountSetupActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
        menu.findViewById(R.id.btnLibraryCard).performClick();
        assertEquals("https://opac.library.example/selfreg", nextStartedUrl(menu));

        linkGoodPatron();
        menu.findViewById(R.id.btnViewRecord).performClick();
        assertEquals(ViewRecordActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
        menu.findViewById(R.id.btnDigitalCard).performClick();
        assertEquals(DigitalCardActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
    }

    @Test
    public void digitalCardShowsTheCardNumberAsCode128() throws Exception {
        linkGoodPatron();
        DigitalCardActivity card = start(DigitalCardActivity.class);
        LinearLayout background = card.findViewById(R.id.barcodebg);
        // Robolectric does not draw on its own, so pre-draw listeners are run by hand before the
        // card is read.
        background.getViewTreeObserver().dispatchOnPreDraw();

        assertEquals("Jordan Reader", ((TextView) card.findViewById(R.id.patronName)).getText().toString());
        assertEquals("Expiration Date: 12-31-40", ((TextView) card.findViewById(R.id.patronExpiration)).getText().toString());
        assertEquals(GOOD_BARCODE, ((TextView) card.findViewById(R.id.barcodeNum)).getText().toString());
        assertEquals(R.drawable.card_black, shadowOf(background.getBackground()).getCreatedFromResId());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Pixels are copied out as ARGB ints for RGBLuminanceSource. If the decoder finds no
        // barcode, decode throws and the test fails.
        Bitmap barcode = ((android.graphics.drawable.BitmapDrawable) ((ImageView) card.findViewById(R.id.barcode)).getDrawable()).getBitmap();
        int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
        barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
        Result decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(barcode.getWidth(), barcode.getHeight(), pixels))));
        assertEquals(BarcodeFormat.CODE_128, decoded.getBarcodeFormat());
        assertEquals(GOOD_BARCODE, decoded.getText());
    }

    @Test
    public void cardColourFollowsPatronTypeAndAnExpiredCardIsFlagged() {
        // Each pair is a patron type and the card drawable it expects; types 18 and 7 both expect
        // the white card.
        String[][] typeToCard = {{"16", "card_yellow"}, {"50", "card_blue"}, {"18", "card_white"}, {"7", "card_white"}};
        for (String[] pair : typeToCard) {
            // Every link uses an expiry that has already passed, so each start must also raise the
            // expired alert.
            link(GOOD_BARCODE, "1234", "Jordan Reader", pair[0], "MS", "01-01-20");
            DigitalCardActivity card = start(DigitalCardActivity.class);
            // The drawable id is resolved by name so the table can hold readable names.
            int expected = card.getResources().getIdentifier(pair[1], "drawable", card.getPackageName());
            assertEquals(expected, shadowOf(card.findViewById(R.id.barcodebg).getBackground()).getCreatedFromResId());
            assertEquals("Library Card Expired", dialogTitle());
        }
    }
}
