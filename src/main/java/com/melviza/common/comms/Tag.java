/*
 * Holds a tag string from its TagPool and the response handler for it; release hands the tag back
 * to the pool for reuse with another handler.
 */
package com.melviza.common.comms;

public class Tag
{
  private String val;
  private TagPool parent;
  private ArtemisResponseHandler rspHandler;

  String getVal ()
  {
    return ( val );
  }

  void setResponseHandler ( ArtemisResponseHandler rspHandler )
  {
    this.rspHandler = rspHandler;
  }

  ArtemisResponseHandler getRspHandler ()
  {
    return ( rspHandler );
  }

  void release ()
  {
    parent.releaseTag ( this );
  }

  Tag ( TagPool p, String v, ArtemisResponseHandler rspHandler )
  {
    parent = p;
    val = v;
    this.rspHandler = rspHandler;
  }
};
