/*
 * Parses a "<Header>" tag block into two lists of asset names, packed and plain. When loadEnabled
 * is set, read loads every listed asset at once through Asset.load, packed ones first. write emits
 * the same keys that read consumes.
 */
package com.dranotec.core;

import java.util.ArrayList;

public final class HeaderLoader {
	
	private static boolean loadEnabled = true;
	
	private ArrayList packedRequires;
	private ArrayList requires;
	
	public HeaderLoader() {
		packedRequires = new ArrayList();
		requires = new ArrayList();
	}
	
	@SuppressWarnings("unchecked")
	private void loadRequired() {
		for ( String name : (ArrayList<String>)packedRequires ) {
			Log.log( "Header loading packed " + name );
			Asset.load( name );
		}
		for ( String name : (ArrayList<String>)requires ) {
			Log.log( "Header loading " + name );
			Asset.load( name );
		}
	}
	
	
	private static void doNothing() {
	}
	
	@SuppressWarnings("unused")
	private void write( TagDataWriter out ) {
		out.openTag( "Header" );
		for ( String name : (ArrayList<String>)packedRequires ) out.writeKeyValue( "require_packed_gfx", name );
		for ( String name : (ArrayList<String>)requires ) out.writeKeyValue( "require_gfx", name );
		out.closeTag();
	}
	public static HeaderLoader read( String data ) {
		TagDataReader in = new TagDataReader( data );
		
		// A wrong root tag posts an error event and prints a trace, but parsing still goes on.
		if ( !in.getRootTag().equals("<Header>") ) {
			ErrorInfo info = ErrorInfo.forKey("data_cast_fail");
			info.addNote( in.getRootTag() + " =/= <Header>" );
			Event.postWithData( null, EventType.ERROR, "data_cast_fail", info );
			new Exception().printStackTrace();
		}
		
		HeaderLoader instance = new HeaderLoader();
		String key;
		while ( in.hasNext() ) {
			key = in.next();
			// Each recognised key consumes the next token as its asset name.
			if ( key.equals( "require_packed_gfx" ) ) instance.packedRequires.add( in.next() );
			else if ( key.equals( "require_gfx" ) ) instance.requires.add( in.next() );
		}
		
		// Loading happens inside read, so the assets are requested before the instance is
		// returned.
		if ( loadEnabled ) instance.loadRequired();
		
		return instance;
	}
	
}
