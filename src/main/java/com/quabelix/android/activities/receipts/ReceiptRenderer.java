/*
 * Turns a Receipt into a list row for ObjectAdapter. It shows the receipt id, the amount, the date
 * in the device's short date style, and a marker when a photo must still be captured. Subclasses
 * may change the layout and the amount text.
 */
package com.quabelix.android.activities.receipts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.RB;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.data.visual.ObjectAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReceiptRenderer implements ObjectAdapter.ViewRenderer<Receipt> {

    private final LayoutInflater inflater;

    public ReceiptRenderer(LayoutInflater inflater){
        this.inflater = inflater;
    }

    @Override
    public View renderView(Receipt receipt, int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = inflater.inflate(getLayout(), parent, false);
        }

        TextView tvNumber = (TextView) convertView.findViewById(R.id.li_rcpt_textview_number);
        TextView tvAmount = (TextView) convertView.findViewById(R.id.li_rcpt_textview_amount);
        TextView tvDate = (TextView) convertView.findViewById(R.id.li_rcpt_textview_date);

        // Only the number view is optional; the photo marker, amount and date views must exist in
        // the layout.
        View imgNeedPhotoCapture = convertView.findViewById(R.id.li_rcpt_imageview_need_photo);
        imgNeedPhotoCapture.setVisibility(receipt.isPhotoCaptureRequired() ? View.VISIBLE : View.GONE);

        if (tvNumber != null) {
            tvNumber.setText(String.valueOf(receipt.getId()));
        }
        tvAmount.setText(getAmountString(receipt));

        String dateStr = buildDateString(receipt.getDate());
        tvDate.setText(dateStr);

        return convertView;
    }

    protected String getAmountString(Receipt receipt) {
        return receipt.getAmount().getAmountHumanizedString();
    }


    private String buildDateString(String date) {
        // The date is parsed as yyyy-MM-dd and reformatted in the default locale's short style. If
        // parsing fails, the exception goes to RB.handledException and the raw string is shown.
        String result = date;

        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date d = serverFormat.parse(date);
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            result = dateFormat.format(d);
        } catch (Exception e) {
            RB.handledException(e);
        }

        return result;
    }

    protected int getLayout() {
        return R.layout.list_item_receipts;
    }

}
