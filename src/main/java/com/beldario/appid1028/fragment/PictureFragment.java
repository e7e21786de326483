/*
 * Shows a photo loaded by Picasso from the "pic_url" argument and a credit line reading "Photo: "
 * plus the owner. Tapping the credit opens a PhotoCreditDialog with the owner, license and
 * original URL from the same arguments. Arguments must be set before the view is created, since
 * the bundle is read without a null check.
 */
package com.beldario.appid1028.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.views.PhotoCreditDialog;
import com.squareup.picasso.Picasso;

public class PictureFragment extends Fragment {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String photoUrl;
        String username;
        String license;
        String originalUrl;

        Bundle bundle = getArguments();
        // getArguments must be non-null here; missing keys give null strings.
        photoUrl = bundle.getString("pic_url");
        username = bundle.getString("owner");
        license = bundle.getString("license");
        originalUrl = bundle.getString("original");

        View root = inflater.inflate(R.layout.pic_fragment, container, false);
        ImageView iv = (ImageView) root.findViewById(R.id.pic_fragment_iv);

        // A null or empty URL skips loading, and the image view keeps its layout content.
        if (photoUrl != null && !photoUrl.isEmpty()) {
            Picasso.with(getActivity())
                    .load(photoUrl)
                    .into(iv);
        }

        TextView ownerTv = (TextView) root.findViewById(R.id.pic_fragment_owner);
        // The credit view is optional in the layout; without it no click handler is installed.
        if (ownerTv != null) {
            SpannableString spanString = new SpannableString("Photo: " + username);
            // Index 7 is the length of "Photo: ", so only the name is underlined: for "Photo: Ann"
            // the span covers 7 to 10. A null owner becomes the text "null".
            spanString.setSpan(new UnderlineSpan(), 7, spanString.length(), 0);
            ownerTv.setText(spanString);

            ownerTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new PhotoCreditDialog(getContext(), username, license, originalUrl).show();
                }
            });
        }

        return root;
    }
}
