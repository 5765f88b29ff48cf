/*
 * Feeds Status entries into a spinner, showing each entry's status text in a reused single text
 * row whose view is cached through a holder in the view tag.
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

import pelnerel.busstop.Models.XmlModels.Status;

public class StatusSpinnerAdapter extends BaseAdapter {

    private List<Status> statuses;
    private LayoutInflater inflater;

    public StatusSpinnerAdapter(Context context, List<Status> statuses) {

        this.statuses = statuses;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return statuses.size();
    }

    @Override
    public Object getItem(int position) {
        return statuses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StatusViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent, so the row's root gets no layout parameters from the
            // spinner.
            convertView = inflater.inflate(R.layout.text_spinner, null);

            holder = new StatusViewHolder();
            holder.spinnerText = (TextView) convertView.findViewById(R.id.tv_spinner);

            convertView.setTag(holder);
        }
        else {
            holder = (StatusViewHolder) convertView.getTag();
        }

        // The bounds check means a position outside the list leaves the reused view's old text in
        // place instead of throwing.
        if (position < statuses.size()) {
            holder.spinnerText.setText(statuses.get(position).getStatus());
        }

        return convertView;
    }

    /**
     * A static nested holder keeps no reference to the adapter instance.
     */
    static class StatusViewHolder {

        TextView spinnerText;
    }
}
