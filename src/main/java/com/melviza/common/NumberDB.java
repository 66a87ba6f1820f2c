package com.melviza.common;

import java.util.ArrayList;

/**
 * The NumberDB class implements a database mapping phone numbers to names where appropriate.
 */
public class NumberDB {
	/**
	 * One static lock guards the singleton and every instance's list and arr, so instances from
	 * getPrivateInstance() also serialize against each other.
	 */
	private static Object syncObj = new Object();

	/**
	 * The shared instance of this class.
	 */
	private static NumberDB theInstance = null;

	/**
	 * Retrieve an instance of this class. We always return the same instance.
	 */
	public static NumberDB getInstance() {
		synchronized (syncObj) {
			if (theInstance == null)
				theInstance = new NumberDB();

			return theInstance;
		}
	}

	/**
	 * A list of all entries in this database.
	 */
	ArrayList<entry> list = new ArrayList<entry>();
	/**
	 * Array snapshot of list used by lookups; null means stale. addNumber() clears it and
	 * numberToName() rebuilds it under syncObj.
	 */
	entry[] arr;

	/**
	 * Private constructor; use getInstance() or getPrivateInstance().
	 */
	private NumberDB() {}

	/**
	 * Given a number, lookup the name and return the name, if found, else the number.
	 */
	public String numberToName(String number) {
		return numberToName(number, false);
	}

	/**
	 * Given a number, lookup the name and return the name, if found, else the number.
	 *
	 * @param debug if true then write debugging output
	 */
	public String numberToName(String origNumber, boolean debug) {
		synchronized (syncObj) {
			String number = origNumber;

			if (debug)
				DBG.write("Lookup '" + number + "'");

			// If it looks like an email address then behave nicely.
			int start = number.indexOf('<');
			// Text between '<' and the first '>' is used when that '>' comes after it, so "Bob
			// <+441234567890>" becomes "+441234567890".
			if (start >= 0) {
				int end = number.indexOf('>');
				if ((end >= 0) && (end > start)) {
					number = number.substring(start + 1, end);
					if (debug)
						DBG.write("Cleaned up as '" + number + "'");
				}
			}

			number = MSISDN.cleanupNumber(number);

			String rn = MSISDN.reverseNumber(number);
			// The hint is the last two digits read backwards: "12345" gives "54". A match needs
			// equal strings or 6 shared trailing digits, so only entries with the same hint can
			// match.
			String hint = rn;
			if (rn.length() > 2)
				hint = rn.substring(0, 2);

			if (debug) {
				DBG.write(" Rev: '" + rn);
				DBG.write("Hint: '" + hint + "'");
			}

			if (arr == null)
				arr = list.toArray(new entry[0]);

			int len = arr.length;
			if (len != 0) {
				int step = len;
				int idx = 0;

				// list is kept in ascending revNumber order, so hints are nondecreasing and the
				// probe can steer by them. halfstep rounds up so each move is at least one place,
				// and idx is clamped into the array.
				while (step > 0) {
					int halfstep = (step + 1) / 2;

					if (debug)
						DBG.write("Index: " + idx);

					int rc = arr[idx].hint.compareTo(hint);

					if (debug)
						DBG.write("Compare to '" + arr[idx].hint + "' returns " + rc);

					if (rc != 0) {
						if (rc < 0) {
							if (debug)
								DBG.write("Move right " + halfstep);
							idx = idx + halfstep;
						} else {
							if (debug)
								DBG.write("Move left " + halfstep);
							idx = idx - halfstep;
						}

						if (idx < 0)
							idx = 0;
						else if (idx >= len)
							idx = len - 1;
					} else {
						if (debug)
							DBG.write("Hint match at " + idx);
						break;
					}

					step = step / 2;
				}

				if (arr[idx].hint.compareTo(hint) == 0) {
					// We found a hint matched entry but we may need to
					// walk back to the beginning to catch all of them.

					if (debug)
						DBG.write("Start backing up from " + idx);

					// Several entries can share a hint. Back up to the first so none is skipped,
					// then scan forward until the hint changes, returning the first full match.
					while ((idx > 0) && (arr[idx-1].hint.compareTo(hint) == 0)) {
						idx--;
					}

					if (debug)
						DBG.write("Start comparing from " + idx);

					while (idx < len) {
						if (arr[idx].hint.compareTo(hint) != 0)
							break;

						if (debug)
							DBG.write("compare with '" + arr[idx].getMSISDN().getNumber());

						int rc = arr[idx].getMSISDN().match(number);
						if (rc == 0) {
							number = arr[idx].getName();
							return number;
						}

						idx++;
					}
				}

				if (debug)
					DBG.write("Failed to lookup '" + number + "'");
			}

			// On failure the cleaned, possibly extracted number is returned, not origNumber.
			return number;
		}
	}

	/**
	 * Add a new number / name combination to the database.
	 */
	public void addNumber(String number, String name) {
		String s;

		s = MSISDN.cleanupNumber(number);

		// Only digits are stored, dropping '+' and letters. A lookup's leading '+' ends up after
		// the hint once reversed, so hints still agree for numbers longer than two chars.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (('0' <= ch) && (ch <= '9'))
				sb.append(ch);
		}

		s = sb.toString();

		int i;
		synchronized (syncObj) {
			int size = list.size();
			entry e = new entry(s, name);

			// Inserting before the first larger revNumber keeps list sorted. An identical number
			// goes after existing ones, so the earliest added is found first.
			for (i = 0; i < size; i++) {
				entry e2 = list.get(i);
				if ((e.getRevNumber().compareTo(e2.getRevNumber())) < 0)
					break;
			}

			list.add(i, e);
			// Invalidate the snapshot so the next lookup includes the new entry.
			arr = null;
		}
	}

    /**
     * Internally used the display the entries in the NumberDB
     */
	public void list() {
		DBG.write("List of NumberDB contents:");

		synchronized (syncObj) {
			for (int i = 0; i < list.size(); i++) {
				entry e = list.get(i);

				DBG.write("[" + i + "] " + e.getRevNumber() + " '" + e.getName() + "'");
			}
		}

		DBG.write("***********************************************************");
	}

    /**
     * Returns a fresh database on every call, yet it still locks on the shared static syncObj.
     */
    public static NumberDB getPrivateInstance() {
        return new NumberDB();
    }

    /**
	 * The entry class represents a single phone number / name combination
	 * in the table
	 */
	class entry {
		private String number, name;
		private MSISDN msisdn;
		private String hint;

		String getRevNumber() {
			return msisdn.getRevNumber();
		}

		String getName() {
			return name;
		}

		String getNumber() {
			return number;
		}

		String getHint() {
			return hint;
		}

		MSISDN getMSISDN() {
			return msisdn;
		}

		entry(String number, String name) {
			this.number = number;
			this.name = name;
			msisdn = new MSISDN(number);
			String rn = msisdn.getRevNumber();
			// The hint must be computed exactly as in numberToName(), or lookups will steer past
			// this entry.
			if (rn.length() > 2)
				hint = rn.substring(0, 2);
			else
				hint = rn;
		}
	}
}
