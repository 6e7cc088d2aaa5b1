/*
 * Displays a single user picture with its description as a page fragment. newInstance() packs
 * thumb, uri and desc into the arguments, onCreate() unpacks them, and onActivityCreated() loads
 * the full URI, or the thumbnail when the URI is empty, at screen size. Tapping the image toggles
 * the host AUser's bar and the description text together.
 */
package net.lormelix.qp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FUserImg extends Fragment implements View.OnClickListener {
    private ImageView mImageView;
    private TextView tv;
    private String thumb, uri, desc;
    private View view;

    /**
     * Callers should create the fragment here; onCreate reads these three argument keys back, and
     * onActivityCreated expects uri and thumb to be non-null.
     */
    public static FUserImg newInstance(String thumb, String uri, String desc) {
        FUserImg f = new FUserImg();
        Bundle args = new Bundle();
        args.putString("thumb", thumb);
        args.putString("uri", uri);
        args.putString("desc", desc);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            thumb = getArguments().getString("thumb");
            uri = getArguments().getString("uri");
            desc = getArguments().getString("desc");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.f_user_img, container, false);
        mImageView = ((ImageView) view.findViewById(R.id.imageView));
        mImageView.setOnClickListener(this);

        tv = ((TextView) view.findViewById(R.id.tvUserImgDesc));
        tv.setText(desc);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With both URLs empty there is nothing to load, so the progress bar is hidden directly;
        // otherwise the full URI wins over the thumbnail, e.g. uri "" and thumb set loads the
        // thumbnail.
        if (uri.equals("") && thumb.equals("")) hideLoading();
        else {
            Global.ImageDownloader.loadBitmap(!uri.equals("") ? uri : thumb, mImageView, 0, Global.screenWidth, Global.screenHeight);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Casts the host to AUser, so this fragment only works inside that activity; the description
     * is flipped between visible and gone on each tap.
     */
    @Override
    public void onClick(View v) {
        ((AUser)getActivity()).toggleBar();
        if(tv.getVisibility() == View.GONE) tv.setVisibility(View.VISIBLE);
        else tv.setVisibility(View.GONE);
    }

    /**
     * Looks up the progress bar in the inflated view, so it must run after onCreateView.
     */
    protected void hideLoading() {
        ((ProgressBar) view.findViewById(R.id.pbUserImg)).setVisibility(View.GONE);
    }
    
}
