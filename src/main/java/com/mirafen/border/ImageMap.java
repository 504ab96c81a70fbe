/*
 * Builds a tree of map nodes, each a NodeArray of child ImageMaps with a tag, a string attribute
 * table and a list of placed items. appendChild links a child to its parent and hands it the
 * parent's offset, and insertItem shifts a new item by that offset when asked to. beginMap retags
 * a node as a map and gives it a new offset, so an offset change reaches only children appended
 * afterwards.
 */
package com.mirafen.border;

import com.mirafen.core.NodeArray;
import com.mirafen.core.TypeTag;

import java.util.Hashtable;

/**
 * a tree of map nodes with attributes and placed items
 */

public class ImageMap extends NodeArray
{
  private TagName tagName;
  private ImageMap parent;
  /**
   * Created on the first setAttribute call; keys are the attribute names, values are strings.
   */
  private Hashtable attributes; // of string type
  private NodeArray items;
  private Point2 offset;
  private Object owner;

  static public class Attribute extends TypeTag
  {
    private String value;

    public String getValue()
    {
      return value;
    }

    public Attribute( String value )
    {
      this.value = value;
    }
  }

  static public class TagName extends TypeTag
  {
    private String name;

    public TagName( String name )
    {
      this.name = name;
    }
  }

  static public final TagName TAG_MAP = new TagName( "map" );
  static public final TagName TAG_COORDS = new TagName( "coords" );
  static public final TagName TAG_POINT = new TagName( "point" );

  static public final Attribute ATTR_URL = new Attribute( "url" );
  static public final Attribute ATTR_NAME = new Attribute( "name" );
  static public final Attribute ATTR_INDEX = new Attribute( "index" );
  static public final Attribute ATTR_VALUE = new Attribute( "value" );
  static public final Attribute ATTR_X = new Attribute( "x" );
  static public final Attribute ATTR_Y = new Attribute( "y" );

  public ImageMap()
  {
    this( TAG_MAP );
  }

  public ImageMap( TagName tag )
  {
    super( ImageMap.class );
    this.setTagName( tag );
  }

  public void beginMap( int top, int left)
  { setSize( 0, false );
    this.setTagName( TAG_MAP );
    this.setOffset( top, left);
  }

  public void setTagName( TagName tagName )
  {
    this.tagName = tagName;
  }

  public ImageMap addChild( TagName tag )
  {
    return this.appendChild( new ImageMap( tag ) );
  }

  public ImageMap appendChild( ImageMap item )
  {
    add( (Object) item );
    item.parent = this;
    // The child shares the parent's Point2; setOffset on the parent later builds a new one, so
    // this child keeps the old value.
    item.offset = offset;
    return item;
  }

  public void setAttribute( Attribute attr, String value )
  {
    if( this.attributes == null )
    {
      this.attributes = new Hashtable();
    }

    this.attributes.put( attr.getValue(), value );
  }

  public void setAttribute( Attribute attr, int value )
  {
    this.setAttribute( attr, String.valueOf( value ) );
  }

  /**
   * Writes the index attribute, just as setIndex does.
   */
  public void signum( int value )
  {
    this.setAttribute( ATTR_INDEX, value );
  }

  public void setIndex( int value )
  {
    this.setAttribute( ATTR_INDEX, value );
  }

  /** The element whose painting this node records. */
  public void setOwner( Object owner )
  {
    this.owner = owner;
  }

  public Object getOwner()
  {
    return this.owner;
  }

  public void setName( String value )
  {
    this.setAttribute( ATTR_NAME, value );
  }

  public void setValue( String value )
  {
    this.setAttribute( ATTR_VALUE, value );
  }

  public ImageMap getParent()
  {
    return this.parent;
  }

  public class Item extends PointList
  {
    private String text;

    private void setText( String value )
    {
      this.text = value;
    }

    private Item()
    {
    }
  }

  public void addItem( PointList points )
  {
    Item item = new Item();
    item.setFrom( points );
    this.insertItem( item, true );
  }

  public void addItem( Box region )
  {
    Item item = new Item();
    item.setRectangle( region );
    this.insertItem( item, true );
  }

  public void addPlacedItem( int x, int y, String text, boolean applyOffset )
  {
    Item item = new Item();
    // A single point carries the text; applyOffset decides whether the node offset is added.
    item.addPoint( x, y );
    item.setText( text );
    this.insertItem( item, applyOffset );
  }

  private void insertItem( Item item, boolean applyOffset )
  {
    if( applyOffset )
    {
      // A null offset, as after setOffset(0, 0), leaves the item where it is.
      if( this.offset != null )
        item.translate( this.offset.column, this.offset.row );
    }

    if( items == null )
    {
      // The item list is created on the first insert.
      items = new NodeArray( Item.class );
    }
    items.add( (Object) item );
  }

  public void setOffset( int top, int left )
  {
    // A zero offset is kept as null so insertItem skips the translation.
    if( top == 0 && left == 0)
    { this.offset = null;
    }
    else
    {
      this.offset = new Point2( top, left);
    }
  }
}
