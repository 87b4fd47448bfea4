package com.bradeto.mapapi.data;

import java.util.Iterator;
import java.util.List;

class DataGlobals
{
	/**
	 * Takes the annotations of the named layer out of list and appends them to removed. Returns
	 * whether any was taken.
	 */
	static boolean removeFromAnnotationList(List<? extends Annotation> list, String name, List<Annotation> removed)
	{
		boolean any = false;
		for (Iterator<? extends Annotation> it = list.iterator(); it.hasNext();)
		{
			Annotation annotation = it.next();
			if (name.equals(annotation.getLayerName()))
			{
				it.remove();
				removed.add(annotation);
				any = true;
			}
		}
		return any;
	}
}
