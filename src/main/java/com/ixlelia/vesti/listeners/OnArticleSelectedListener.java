/*
 * Callback interface handed the AbstractArticle that a caller reports as selected.
 */
package com.ixlelia.vesti.listeners;

import com.ixlelia.vesti.objects.AbstractArticle;

public interface OnArticleSelectedListener
{
	public void onArticleSelected(AbstractArticle article);
}
