/*
 * Hands out short letter tags, reusing released ones before making new ones, and tracks which are
 * in flight so they can be looked up by their string.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class TagPool
{
  private Vector<Tag>                          freeTags        = new Vector<Tag> ();

  private ArrayList<Tag>                       inflightTags    = new ArrayList<Tag> ();

  private Hashtable<String, Tag>               tagHash         = new Hashtable<String, Tag> ();

  private int tagIdx = 1;

  TagPool ()
  {
  }

  private static void DBG ( String msg )
  {
    DBG.write ( "TAG POOL:", msg );
  }

  /**
   * Writes the counter in base 26 with a to z as digits, least significant first, then reverses: 1
   * gives "b", 26 gives "ba", 27 gives "bb"; no tag starts with 'a'.
   */
  private String newTagString ()
  {
    StringBuffer sb = new StringBuffer ();

    for ( int i = tagIdx++; i != 0; i /= (26) ) {
      // base 26 digits as lowercase letters
      sb.append ( ( char ) ( ( i % 26 ) + 'a' ) );
    }

    return ( sb.reverse ().toString () );
  }

  Tag allocTag ( ArtemisResponseHandler rspHandler )
  {
    Tag tag;
    synchronized ( this ) {
      if ( freeTags.size () != 0 ) {
        tag = freeTags.remove ( 0 );
        tag.setResponseHandler ( rspHandler );
        DBG ( "Removing tag from free list: " + tag.getVal () );
      } else {
        tag = new Tag ( this, newTagString (), rspHandler );
        DBG ( "Creating new tag: " + tag.getVal () );
      }
      if ( tagHash.contains ( tag.getVal () ) == true ) {
        DBG ( "Attempted to put tag in Hash that already exists" );
        tag = null;
      } else {
        tagHash.put ( tag.getVal (), tag );
        inflightTags.add ( tag );
      }
    }
    return ( tag );
  }

  Tag locateTag ( String hashKey )
  {
    return ( tagHash.get ( hashKey ) );
  }

  /**
   * Released tags go to the end of the free list while allocTag takes from the front, so the tag
   * free longest is reused first.
   */
  void releaseTag ( Tag tag )
  {
    synchronized ( this ) {
      tagHash.remove ( tag.getVal () );
      inflightTags.remove ( tag );
      freeTags.add ( tag );
    }
    DBG ( "Releasing Tag: " + tag.getVal () );
  }

  /**
   * Copied under the lock, so callers get a snapshot that later allocations and releases do not
   * change.
   */
  Tag [] getInflightTags ()
  {
    Tag [] tags;
    synchronized ( this ) {
      tags = inflightTags.toArray ( new Tag [0] );
    }
    return ( tags );
  }
};
