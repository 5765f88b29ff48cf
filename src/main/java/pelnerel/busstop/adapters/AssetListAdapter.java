/*
 * Adapts a list of AssetItem objects to rows showing each asset's name and count, reusing row
 * views through a holder kept in the view tag. The count text comes from the static
 * AssessmentActivity.assetItems list, matched by asset id. Whether the count block shows depends
 * on the count in this adapter's own item. The row background follows the static
 * AssessmentActivity.selectedAssetIndex. Both statics are read on every getView call, so changes
 * to them appear only when rows are bound again.
 */
package pelnerel.busstop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.busstop.manage.R;

import java.util.List;

import pelnerel.busstop.AssessmentActivity;
import pelnerel.busstop.Models.XmlModels.AssetItem;

public class AssetListAdapter extends BaseAdapter {

    private List<AssetItem> items;
    private LayoutInflater inflater;

    public AssetListAdapter(List<AssetItem> items, Context context) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AssetViewHolder holder;

        // A row is inflated and its child views are cached in a new holder only when no recycled
        // view is offered; a recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.assets_row_item, null);

            holder = new AssetViewHolder();

            holder.assetName = (TextView) convertView.findViewById(R.id.tv_assetName);
            holder.assetCount =  (TextView) convertView.findViewById(R.id.tv_assetCount);
            holder.countLayout = (LinearLayout) convertView.findViewById(R.id.lyt_count);

            convertView.setTag(holder);

        } else {
            holder = (AssetViewHolder) convertView.getTag();
        }

        holder.assetName.setText(items.get(position).getAsssetName());

        //Set asset count
        AssetItem assetItem = items.get(position);

        // The count shown is taken from the first shared entry whose id matches, ignoring case. If
        // no entry matches, the count text keeps whatever a recycled row last displayed.
        for (AssetItem item : AssessmentActivity.assetItems) {

            if (item.getAssetId().equalsIgnoreCase(assetItem.getAssetId())) {
                holder.assetCount.setText(String.valueOf(item.getAssetCount()));
                break;
            }
        }

        // Visibility is decided by this adapter's item count, not by the matched shared entry. A
        // count of zero hides the block with GONE, so it takes no space.
        if (items.get(position).getAssetCount() == 0) {
            holder.countLayout.setVisibility(View.GONE);
        }
        else {
            holder.countLayout.setVisibility(View.VISIBLE);
        }

        // The background is set on every bind so that a recycled row that was once the selected
        // one does not stay white.
        if (position == AssessmentActivity.selectedAssetIndex)
            convertView.setBackgroundResource(android.R.color.white);
        else
            convertView.setBackgroundResource(R.color.asset_list_bg);

        return convertView;
    }

    class AssetViewHolder {
        TextView assetName;
        TextView assetCount;
        LinearLayout countLayout;
    }
}
