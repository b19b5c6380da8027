/*
 * Feeds a ListView of servers, with each position mapping straight to one ServerInfo.
 * getItemViewType splits the rows into server rows (type 0) and ad placeholders (type 1) by
 * isSelected, so a recycled view of one kind is never handed to the other. getView builds a
 * placeholder frame, filled with a native ad only when ads are loaded, or else reuses or inflates
 * a server_item row. Both lists are held as passed, and getCount reads the list size on every
 * call.
 */
package vpn.master.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.haipq.android.flagkit.FlagImageView;

import java.util.List;

import vpn.master.Views.SignalView;
import vpn.master.model.ServerInfo;
import vpn_master.fast.free.unlimited.unblock.hotspot_shield.turbo_vpn.R;

// Rows line up one to one with servers; a placeholder entry (isSelected) shows a native ad
public class ServerAdapter extends BaseAdapter {

    private Context context;
    private List<ServerInfo> servers;
    private List<UnifiedNativeAd> nativeAds;

    public ServerAdapter(Context context, List<ServerInfo> servers, List<UnifiedNativeAd> nativeAds) {
        this.context = context;
        this.servers = servers;
        this.nativeAds = nativeAds;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public ServerInfo getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay below getViewTypeCount, which is 2.
        return servers.get(position).isSelected() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServerInfo server = servers.get(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        if (server.isSelected()) {
            // A new frame is made on every call and convertView is ignored, so with no ads loaded
            // the placeholder stays an empty frame.
            FrameLayout placeholder = new FrameLayout(context);
            if (!nativeAds.isEmpty()) {
                // Placeholders follow every seventh server, at 7, 15, 23...
                UnifiedNativeAd nativeAd = nativeAds.get(position / 8 % nativeAds.size());
                UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.ad_unified_tiny, placeholder, false);
                adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
                adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
                ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                adView.setNativeAd(nativeAd);
                placeholder.addView(adView);
            }
            return placeholder;
        }
        // Only server rows come back as convertView here, because the view types keep placeholders
        // apart.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.server_item, parent, false);
        ((FlagImageView) row.findViewById(R.id.flag)).setCountryCode(server.getCountry());
        ((TextView) row.findViewById(R.id.country)).setText(server.getName());
        ((SignalView) row.findViewById(R.id.signal)).setSignal(getSignal(server));
        return row;
    }

    // 5 bars for an empty server, one bar for a full one
    private int getSignal(ServerInfo server) {
        // This guard stops a division by zero; a server with no capacity shows one bar.
        if (server.getCapacity() <= 0) {
            return 1;
        }
        // Integer division: 30 clients of 100 gives 4*30/100 = 1, so 4 bars; 100 of 100 gives 4,
        // so 1 bar; 150 of 100 gives 6, capped at 4, so still 1 bar.
        return 5 - Math.min(4, 4 * server.getClients() / server.getCapacity());
    }
}
