/*
 * Holds an IPv4 address with a prefix length, taken either directly or from a dotted netmask, and
 * turns the dotted address into a 32-bit value held in a long.
 */
package com.ixvedex.droidvpn;

import java.util.Locale;

class Cidr {
	String address;
	int prefixLength;

	public Cidr( String address, int prefixLength )
	{
		this.prefixLength = prefixLength;
		this.address = address;
	}

	public Cidr( String address, String netmask )
	{
		this.address = address;

		long nm = parseIpv4(netmask) + 0x100000000L ;

		int zeros = 0;// count trailing zero bits

		while( ( 0x1 & nm ) == 0 )
		{
			zeros++;

			nm >>= 1;
		}

		prefixLength = nm == ( 0x1FFFFFFFFL >> zeros ) ? 32 - zeros : 32;
	}

	static long parseIpv4( String address )
	{
		String[] octets = address.split("\\.");

		long ip = 0;

		// The first octet is parsed as a long so that shifting values of 128 or more by 24 cannot
		// turn negative.
		ip += Long.parseLong( octets[0] ) << 24;
		ip += Integer.parseInt( octets[1] ) << 16;
		ip += Integer.parseInt( octets[2] ) << 8;
		ip += Integer.parseInt( octets[3] );

		return ip;
	}

	public long toLong( )
	{
		return parseIpv4( address );
	}

	@Override
	public String toString()
	{
		return String.format( Locale.ENGLISH, "%s/%d", address, prefixLength );
	}
}
