/*
 * Holds a major.minor.micro version with a DittoVersionType, parsed from a dotted string. Versions
 * are ordered first by type, then by major, minor and micro. A null, blank or NULL-containing
 * input falls back to 0.0.0 of type UNKNOWN through set().
 */
package com.ixverix.dittosenderlib;

import android.support.annotation.NonNull;

import java.util.Comparator;

public final class DittoVersion implements Comparable<DittoVersion>
{
	private static final String TAG                         = "DT-Ver";
	
	private int major                                       = 0;
	private int minor                                       = 0;
	private int micro                                       = 0;

	private DittoVersionType type                           = null;
	
	public DittoVersion()
	{
		set();
	}
	
	public DittoVersion(String version, DittoVersionType type)
	{
		Logger.d(DittoVersion.TAG, Utilities.getIdentifier(version));
		
		// In these fallback cases the passed type is ignored and the type stays UNKNOWN.
		if (version == null)
			set();
		else if (version.trim().isEmpty())
			set();
		else if (version.trim().contains("NULL"))
			set();
		else
		{
			int index   = 0;
			String value = "";

			int i = 0;
			// A closing separator ends the last number as well.
			version += ".";
			while (i != version.length())
			{
				if (!Character.isDigit(version.charAt(i)))
				{
					switch (index)
					{
						case 0:
						{
							major = Integer.parseInt(value);
							break;
						}
						case 1:
						{
							minor = Integer.parseInt(value);
							break;
						}
						case 2:
						{
							micro = Integer.parseInt(value);
							break;
						}
						default: value = null;
					}
					
					if (value == null)
						break;
					
					value = "";
					
					index++;
				}
				else
				{
					value += version.charAt(i);
				}
				
				i++;
			}
			
			this.type = type;
		}
	}
	
	@Override
	public String toString()
	{
		// Only the numbers are printed, not the type, so versions of different types can print
		// alike.
		String version = ""   + getMajor();
			   version += "." + getMinor();
			   version += "." + getMicro();

		Logger.d(DittoVersion.TAG, version);
		
		return version;
	}
	
	public void set()
	{
		major = 0;
		minor = 0;
		micro = 0;

		type = DittoVersionType.UNKNOWN;
	}
	
	public int getMajor()
	{
		return major;
	}
	
	public int getMinor()
	{
		return minor;
	}
	
	public int getMicro()
	{
		return micro;
	}
	
	public DittoVersionType getType()
	{
		return type;
	}

	@Override
	public int compareTo(@NonNull DittoVersion version)
	{
		return new DittoVersionComparator().compare(this, version);
	}
	
	private static final class DittoVersionComparator implements Comparator<DittoVersion>
	{
		public DittoVersionComparator()
		{
		}
		
		/**
		 * A null version sorts before any non-null one. Versions of different types sort in the
		 * order of their types.
		 */
		@Override
		public int compare(DittoVersion o1, DittoVersion o2)
		{
			// Equal types fall through to a field-by-field comparison. For 1.4.0 against 1.3.9,
			// the majors match and minor 4 exceeds 3, so the result is 1 without looking at micro.
			// Type order follows the enum's declaration order.
			if (Utilities.checkEquality(o1, o2))
				return 0;
			else if (o1 == null)
				return -1;
			else if (o2 == null)
				return 1;
			else if (!Utilities.checkEquality(o1.getType(), o2.getType()))
				return o1.getType().compareTo(o2.getType());
			else if (o1.getMajor() == o2.getMajor())
			{
				if (o1.getMinor() == o2.getMinor())
					if (o1.getMicro() == o2.getMicro())
						return 0;
					else if (o1.getMicro() < o2.getMicro())
						return -1;
					else
						return 1;
				else if (o1.getMinor() < o2.getMinor())
					return -1;
				else
					return 1;
			}
			else if (o1.getMajor() < o2.getMajor())
				return -1;
			else
				return 1;
		}
	}
}
