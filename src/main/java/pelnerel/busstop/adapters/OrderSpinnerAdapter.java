/*
 * Supplies Orders entries to a spinner, each shown in a single text row whose view is cached
 * through a holder in the view tag.
 */
package pelnerel.busstop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.busstop.manage.R;

import java.util.List;

import pelnerel.busstop.Models.XmlModels.Orders;

public class OrderSpinnerAdapter extends BaseAdapter {

    private List<Orders> orders;
    private LayoutInflater inflater;

    public OrderSpinnerAdapter(List<Orders> orders, Context context) {
        this.orders = orders;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OrderViewHolder holder;

        if (convertView == null) {
            // Inflated with a null parent, so no layout parameters from the spinner are applied to
            // the row's root view.
            convertView = inflater.inflate(R.layout.spinner_text,null);

            holder = new OrderViewHolder();
            holder.statusText = (TextView) convertView.findViewById(R.id.tv_status);

            convertView.setTag(holder);
        }
        else {
            holder = (OrderViewHolder) convertView.getTag();
        }

        // Position 0 shows only the order text, while every later entry is shown as code, comma
        // and text; for example, an order with code 12 and text Repair reads 12, Repair.
        if (position == 0) {
            holder.statusText.setText(orders.get(position).getOrder());
        }
        else {
            holder.statusText.setText(orders.get(position).getOrderCode() + ", " + orders.get(position).getOrder());
        }

        return convertView;
    }

    class OrderViewHolder {
        TextView statusText;
    }
}
