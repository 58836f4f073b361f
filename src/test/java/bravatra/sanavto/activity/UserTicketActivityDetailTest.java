/*
 * Opens the ticket detail screen with an intent that carries the ticket's fields and checks both
 * outputs. The list adapter must give six rows, each a title, a value and an icon name, in a fixed
 * order; the QR image must decode to JSON that holds the same ticket data. The QR bitmap is read
 * back pixel by pixel and decoded with ZXing.
 */
package bravatra.sanavto.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravatra.sanavto.R;
import bravatra.sanavto.model.MyTicketDetail;

@RunWith(RobolectricTestRunner.class)
public class UserTicketActivityDetailTest {

    @Test
    public void showsSixTitledRowsAndAQrCodeOfTheTicket() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserTicketActivityDetail.class)
                .putExtra("fromCity", "Киев").putExtra("toCity", "Одесса").putExtra("price", "450")
                .putExtra("passager", "Иван Петренко").putExtra("travel_date", "28.12.2026 - 29.12.2026")
                .putExtra("travel_time", "22:00 - 07:00").putExtra("seats", "21").putExtra("phone", "0501234567");
        // buildActivity with the intent lets the screen read the extras in onCreate; setup runs it
        // through to resumed.
        UserTicketActivityDetail activity = Robolectric.buildActivity(UserTicketActivityDetail.class, intent).setup().get();

        ListView rows = (ListView) activity.findViewById(R.id.lv_tickets_detail);
        StringBuilder text = new StringBuilder();
        // Each row is also rendered through getView, so the binding code runs for all six
        // positions.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            MyTicketDetail row = (MyTicketDetail) rows.getAdapter().getItem(i);
            text.append(row.getTitle()).append('=').append(row.getValue()).append(' ').append(row.getIcon()).append('\n');
            rows.getAdapter().getView(i, null, rows);
        }
        // The route joins the two cities with " - " and the price gains " грн."; the phone extra
        // appears in no row.
        assertEquals("Пассажир=Иван Петренко gmd-person\nДата=28.12.2026 - 29.12.2026 gmd-event\n"
                + "Время=22:00 - 07:00 gmd-access-time\nМаршрут=Киев - Одесса gmd-directions-bus\n"
                + "Места=21 gmd-receipt\nЦена=450 грн. gmd-payment\n", text.toString());

        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_qr)).getDrawable()).getBitmap();
        // ZXing's luminance source takes ARGB ints, so the bitmap is copied into a
        // width-times-height array with a row stride equal to the width.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The QR text is a JSON object; "race" joins the cities like the route row, while "date"
        // and "time" carry the extras unchanged.
        JSONObject json = new JSONObject(decoded);
        assertEquals("Иван Петренко", json.getString("passager"));
        assertEquals("Киев - Одесса", json.getString("race"));
        assertEquals("22:00 - 07:00", json.getString("time"));
        assertEquals("21", json.getString("seats"));
        assertEquals("450", json.getString("price"));
        assertEquals("28.12.2026 - 29.12.2026", json.getString("date"));
    }
}
