/*
 * Finds three ImageViews in a root view (avatar picture, badge and profile picture) and fills them
 * through Picasso, either from drawable resources or from WebApi. A constructor chooses one set of
 * sizes from dimension resources, and every later load is resized to those pixel values. Call
 * setAvatar before setProfilePic, because the stock profile image depends on the first digit of
 * the id that setAvatar stored. Static helpers turn a compound avatar id into an index in the
 * avatar typed array, and a badge number into a drawable.
 */
package com.jalsavan;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

public class Avatar {

	/**
	 * Selects the size set in the three-argument constructor; any other value loads no sizes, so
	 * width, height and badge size stay at zero.
	 */
	public static final int BIG_MEASUREMENTS = 1;
	public static final int SMALL_MEASUREMENTS = 2;
	public static final int MEDIUM_MEASUREMENTS = 3;

	public static final int BADGE_STANDARD_ONLINE = R.drawable.ss99_avatar_badge_online_not_pro;
	public static final int BADGE_STANDARD_NOT_ONLINE = R.drawable.ss99_avatar_badge_not_online_not_pro;
	public static final int BADGE_PREMIUM_ONLINE = R.drawable.ss99_avatar_badge_online_and_pro;
	public static final int BADGE_PREMIUM_NOT_ONLINE = R.drawable.ss99_avatar_badge_not_online_and_pro;

	public static final String IMAGE_DIRECTORY_NAME = "jalsavan";
	private Target targetSave;

	private Context ctx = null;
	/**
	 * Holds the last id of 100 or more passed to setAvatar, so that setProfilePic can read its
	 * leading digit; it is 0 until such an id arrives.
	 */
	private int avatarId = 0;
	private ImageView avatarPic = null;
	private ImageView avatarBadge =  null;
	private ImageView avatarProfile = null;

	private int avatarWidth = 0;
	private int avatarHeight = 0;
	private int avatarProfileMeasurements = 0;
	private int badgeMeasurements = 0;

	private int measurementsMode = 1;
	/**
	 * Highest typed-array index that get will use; larger indexes are clamped to it.
	 */
	public static int MAX_AVATAR = 100;

	public Avatar(Context ctx, View rootView) {
		this.ctx = ctx;

		avatarPic = (ImageView) rootView.findViewById(R.id.avatarPic);
		avatarBadge = (ImageView) rootView.findViewById(R.id.avatarBadge);
		avatarProfile = (ImageView) rootView.findViewById(R.id.avatarProfilePic);

		setBigMeasurements();
	}

	public Avatar(Context ctx, View rootView, int measurementsMode) {
		this.ctx = ctx;

		avatarPic = (ImageView) rootView.findViewById(R.id.avatarPic);
		avatarBadge = (ImageView) rootView.findViewById(R.id.avatarBadge);
		avatarProfile = (ImageView) rootView.findViewById(R.id.avatarProfilePic);

		if (measurementsMode == BIG_MEASUREMENTS) setBigMeasurements();
		if (measurementsMode == SMALL_MEASUREMENTS) setSmallMeasurements();
		if (measurementsMode == MEDIUM_MEASUREMENTS) setMediumMeasurements();
	}

	// setAvatar : load and set an avatar
	public void setAvatar(int avatarId) {

		// only remember the id if it is valid (ie. >99)
		if (avatarId >= 100) this.avatarId = avatarId;

		// Ids of 100 and up are split in get, so 215 loads index 15; smaller ids are used as the
		// index directly and are not stored.
		int avatarById = getActive(ctx, avatarId);
		Picasso.get()
			.load(avatarById)
			.resize(avatarWidth, avatarHeight)
			.into(avatarPic);
	}
	
	private void setBigMeasurements() {
		// getDimension returns pixels as a float, and adding 0.5 before truncating rounds to the
		// nearest pixel, so 47.6 becomes 48.
		avatarWidth = (int) (ctx.getResources().getDimension(R.dimen.avatarWidthNeutral) + 0.5f);
   		avatarHeight = (int) (ctx.getResources().getDimension(R.dimen.avatarHeight) + 0.5f);
		avatarProfileMeasurements = (int) (ctx.getResources().getDimension(R.dimen.avatarProfile) + 0.5f);
		badgeMeasurements = (int) (ctx.getResources().getDimension(R.dimen.badge) + 0.5f);
		measurementsMode = BIG_MEASUREMENTS;

	}

	private void setSmallMeasurements() {
		avatarWidth = (int) (ctx.getResources().getDimension(R.dimen.avatarWidthSmallNeutral) + 0.5f);
   		avatarHeight = (int) (ctx.getResources().getDimension(R.dimen.avatarHeightSmall) + 0.5f);
		avatarProfileMeasurements = (int) (ctx.getResources().getDimension(R.dimen.avatarProfileSmall) + 0.5f);
		badgeMeasurements = (int) (ctx.getResources().getDimension(R.dimen.badgeSmall) + 0.5f);
		measurementsMode = SMALL_MEASUREMENTS;

	}

	private void setMediumMeasurements() {
		avatarWidth = (int) (ctx.getResources().getDimension(R.dimen.avatarWidthMediumNeutral) + 0.5f);
   		avatarHeight = (int) (ctx.getResources().getDimension(R.dimen.avatarHeightMedium) + 0.5f);
		avatarProfileMeasurements = (int) (ctx.getResources().getDimension(R.dimen.avatarProfileMedium) + 0.5f);
		badgeMeasurements = (int) (ctx.getResources().getDimension(R.dimen.badgeMedium) + 0.5f);
		L.debug("setMedium  " + avatarWidth + " " + avatarHeight);
		measurementsMode = MEDIUM_MEASUREMENTS;
	}

	public void setBadge(int badgeId) {

		// Clearing first means a non-positive id leaves the badge empty rather than still showing
		// the previous badge.
		avatarBadge.setImageResource(android.R.color.transparent);

		if (badgeId > 0) {
			int resId = getBadgeById(badgeId);
			Picasso.get()
				.load(resId)
				.resize(badgeMeasurements, badgeMeasurements)
				.into(avatarBadge);
		} 
	}
	
	public void setProfilePic(String id, String websiteId) {
		float scale = ctx.getResources().getDisplayMetrics().density;

		if (id == null || id.length() <= 0) {
			// not user-uploaded custom avatars, grab the stock avatar instead
			int neutral_avatar = Integer.valueOf(String.valueOf(avatarId).substring(0,1));
			if (neutral_avatar == 2) {
				Picasso.get()
					.load(R.drawable.ss99_avatar_neutral_id_female)
					.resize(avatarWidth, avatarHeight)
					.into(avatarProfile);
			} else {
				Picasso.get()
					.load(R.drawable.ss99_avatar_neutral_id_male)
					.resize(avatarWidth, avatarHeight)
					.into(avatarProfile);
			}

			if (measurementsMode == BIG_MEASUREMENTS) {
				// Multiplying by density turns 2 dp into pixels, so a density of 2.0 gives 4.5,
				// which truncates to 4.
				avatarProfile.setPadding((int) (2*scale + 0.5f), 0, 0, 0);
			} else if (measurementsMode == MEDIUM_MEASUREMENTS) {
				avatarProfile.setPadding((int) (2*scale + 0.5f), 0, 0, (int) (2*scale + 0.5f));
			} else {
				avatarProfile.setPadding((int) (2*scale + 0.5f), 0, 0, (int) (2*scale + 0.5f));
			}
		} else {
			// display user-uploaded custom avatar
			Picasso.get()
				.load(WebApi.getPicAvatar(id))
				.resize(avatarProfileMeasurements, avatarProfileMeasurements)
				.into(avatarProfile);

			// Custom pictures are square at the profile size, with 3 dp of left padding in the big
			// mode and 2 dp in the others.
			if (measurementsMode == BIG_MEASUREMENTS) {
				avatarProfile.setPadding((int) (3*scale + 0.5f), 0, 0, 0);
			} else {
				avatarProfile.setPadding((int) (2*scale + 0.5f), 0, 0, 0);
			}
		}
	}

	public void setInactive() {
		// View.setAlpha does not exist before Honeycomb, so a zero-length animation with
		// fill-after holds the 0.65 opacity instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    AlphaAnimation animation = new AlphaAnimation(0.65f, 0.65f);
		    animation.setDuration(0);
		    animation.setFillAfter(true);
		    avatarPic.startAnimation(animation);
		    avatarBadge.startAnimation(animation);
		    avatarProfile.startAnimation(animation);
		} else {
			avatarPic.setAlpha(0.65f);
			avatarBadge.setAlpha(0.65f);
			avatarProfile.setAlpha(0.65f);
		}
	}

	/**
	 * Obtains a fresh typed array on every call, because get recycles the array it is given.
	 */
	public static int getActive(Context ctx, int avatarId) {

		return get(ctx.getResources().obtainTypedArray(R.array.avatar), avatarId);
	}

	public static int getInactive(Context ctx, int avatarId) {

		return getActive(ctx, avatarId);
	}

	private static int get(TypedArray in, int avatarId) {

		if (avatarId > 99) {
			String tmp = String.valueOf(avatarId);

			Integer.valueOf(tmp.substring(0, 1));
			// Drops the leading digit and keeps the rest as the index, so 215 gives 15 and 1005
			// gives 5.
			avatarId = Integer.valueOf(tmp.substring(1));
		}

		if (avatarId > MAX_AVATAR) {
			avatarId = MAX_AVATAR;
		}
		// Returns 0 when the entry at this index holds no resource.
		int resourceId = in.getResourceId(avatarId, 0);
		// The array must not be read after it is recycled, so each lookup needs its own array from
		// getActive.
		in.recycle();
		return resourceId;
	}

	/**
	 * Maps badge numbers to drawables: 4 is premium online, 3 premium offline, 2 standard online,
	 * and any other number standard offline.
	 */
	public static int getBadgeById (int id) {
		if (id == 4) {
			return BADGE_PREMIUM_ONLINE;
		} else if (id == 3) {
			return BADGE_PREMIUM_NOT_ONLINE;
		} else if (id == 2) {
			return BADGE_STANDARD_ONLINE;
		} else {
			return BADGE_STANDARD_NOT_ONLINE;
		}
	}
}
