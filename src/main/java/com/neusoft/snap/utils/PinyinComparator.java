/*
 * Orders contacts by their sort letters, putting "@" before everything and "#" after everything;
 * other values use String.compareTo, so "A" sorts before "B".
 */
package com.neusoft.snap.utils;

import com.neusoft.snap.vo.ContactsInfoVO;

import java.util.Comparator;

/**
 * 自定义的按照拼音排序的比较器
 * @ClassName: PinyinComparator
 */
public class PinyinComparator implements Comparator<ContactsInfoVO> {
	
	@Override
	public int compare(ContactsInfoVO o1, ContactsInfoVO o2) {
		// Equal letters return 0 first, so two "@" or two "#" entries tie rather than each sorting
		// before the other.
		if (o1.getSortLetters().equals(o2.getSortLetters())) {
			return 0;
		}
		if (o1.getSortLetters().equals("@")
				|| o2.getSortLetters().equals("#")) {
			return -1;
		} else if (o1.getSortLetters().equals("#")
				|| o2.getSortLetters().equals("@")) {
			return 1;
		} else {
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
	}
	
}
