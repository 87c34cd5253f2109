package org.velreria.app08;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.squareup.picasso.Picasso;

public class PicassoScrollListener extends RecyclerView.OnScrollListener {
  private final Context context;

  public PicassoScrollListener(Context context)
  {
    this.context = context;
  }

  @Override
  public void onScrollStateChanged(RecyclerView view, int scrollState)
  {
    final Picasso picasso = Picasso.with(context);
    // Resume while idle or while the user drags; pause only while settling after a fling. Only requests
    // tagged with this same context are affected.
    if (scrollState == RecyclerView.SCROLL_STATE_IDLE || scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
      picasso.resumeTag(context);
    } else {
      picasso.pauseTag(context);
    }
  }

  @Override
  public void onScrolled(RecyclerView view, int dx, int dy)
  {
  }
}
