package com.lk.sdk;

/**
 * Base of the platform plug-in that the game calls: the callback type and the share data.
 */
public abstract class BasePluginInterface {

	/**
	 * Result of a plug-in call: state 0 for success, -1 for failure.
	 */
	public interface Callback {
		public void onFinish(int state, String desc);
	}

	public static class ShareInfo {
		private String shareUrl;
		private String imageUrl;
		private String title;
		private String subTitle;

		public String getShareUrl() {
			return shareUrl;
		}

		public void setShareUrl(String shareUrl) {
			this.shareUrl = shareUrl;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getSubTitle() {
			return subTitle;
		}

		public void setSubTitle(String subTitle) {
			this.subTitle = subTitle;
		}
	}
}
