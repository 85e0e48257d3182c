/*
 * Rebuilds WeChatShare.ShareResponse objects from a Parcel and allocates typed arrays of them,
 * acting as that class's Parcelable CREATOR.
 */
package app.wechat.share;

import android.os.Parcel;
import android.os.Parcelable;

public final class ShareResponseCreator implements Parcelable.Creator {

  @Override
  public Object createFromParcel(Parcel parcel) {
    return new WeChatShare.ShareResponse(parcel);
  }

  @Override
  public Object[] newArray(int size) {
    return new WeChatShare.ShareResponse[size];
  }
}
