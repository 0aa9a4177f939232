/*
 * Callback interface handed the AbstractArticle that a caller reports as activated.
 */
package com.ixlelia.vesti.listeners;

import com.ixlelia.vesti.objects.AbstractArticle;

public interface OnArticleActivatedListener
{
	public void onArticleActivated(
			AbstractArticle article);
}
