/*
 * Turns payment records into list rows that show a debit or credit icon, the date, the absolute
 * amount and a help description. Rows follow the holder pattern, inflating and looking up views
 * once and reusing them through the row tag.
 */
package com.soldara.ifapmobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.models.PaymentResponse;
import com.soldara.ifapmobile.util.AppUtils;

import java.util.List;

public class PaymentsAdapter extends ArrayAdapter<PaymentResponse> {
    private final Context context;
    private final List<PaymentResponse> payments;

    public PaymentsAdapter(Context context, List<PaymentResponse> payments) {
        super(context, R.layout.payments_list_row, payments);
        this.context = context;
        this.payments = payments;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        PaymentHolder paymentHolder;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.payments_list_row, null);
            paymentHolder = new PaymentHolder();
            paymentHolder.statusIcon = (ImageView) rowView.findViewById(R.id.statusIconImage);
            paymentHolder.dateView = (TextView) rowView
                    .findViewById(R.id.dateTextView);
            paymentHolder.titleView = (TextView) rowView
                    .findViewById(R.id.titleTextView);
            paymentHolder.descriptionView = (TextView) rowView
                    .findViewById(R.id.descriptionTextView);

            rowView.setTag(paymentHolder);
        } else {
            paymentHolder = (PaymentHolder) rowView.getTag();
        }

        PaymentResponse payment = payments.get(position);

        double value = payment.getValue();

        // Only negative values get the debit icon; zero and positive values show the credit icon.
        if(value < 0) {
            paymentHolder.statusIcon.setImageResource(R.drawable.icon_debito);
        } else {
            paymentHolder.statusIcon.setImageResource(R.drawable.icon_credito);
        }

        paymentHolder.dateView.setText(payment.getDate());
        // The sign is already shown by the icon, so the absolute value is formatted: -12.5 shows
        // the debit icon with formatPrice(12.5).
        String priceFormatted = AppUtils.Helper.formatPrice(Math.abs(payment.getValue()));
        paymentHolder.titleView.setText(priceFormatted);
        paymentHolder.descriptionView.setText(payment.getHelpDescription());

        return rowView;
    }

    /**
     * Caches the row's views in its tag. statusIcon is set on every bind because a recycled row
     * may still hold the other icon.
     */
    static class PaymentHolder {
        ImageView statusIcon;
        TextView dateView;
        TextView titleView;
        TextView descriptionView;
    }
}
