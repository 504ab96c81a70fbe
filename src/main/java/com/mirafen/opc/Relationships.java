/*
 * Keeps relationships in a Hashtable keyed by relationship id, with ids either generated as "rId"
 * plus the lowest unused positive number or supplied by the caller. Lookups by id are direct,
 * while lookups by type or target scan every entry. Type and target comparisons ignore case. The
 * scans follow Hashtable iteration order, which is unspecified, so with several matches the
 * single-result lookups may return any one of them.
 */
package com.mirafen.opc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class Relationships
{
	private Hashtable relationships = new Hashtable();

	public Relationships()
	{
	}

	/**
	 * Copy contructor.
	 */
	public Relationships(Relationships relationships)
	{
		// Each entry is copied through the Relationship copy constructor, so changing a target on
		// the copy leaves the source's objects untouched.
		Hashtable h = relationships.getRelationships();
		java.util.Iterator keys = h.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = (String)keys.next();
			Relationship relationship = (Relationship)h.get( key );
			this.relationships.put( key, new Relationship(relationship) );
		}
	}
	
	/**
	 * Returns the internal table itself, so puts and removes made through it change this
	 * collection.
	 */
	public Hashtable getRelationships()
	{
		return relationships;
	}

	public String addRelationship( Relationship relationship )
	{
		// The id comes from nextId, so an existing entry is never overwritten; with rId1 and rId3
		// present the new one gets rId2.
		String id = nextId();
		relationships.put( id, relationship );
		return id;
	}

	public String nextId()
	{
		String candidate = null;
		// Tries rId1, rId2 and so on and returns the first that is absent, so ids freed by
		// removeRelationship are reused before higher numbers.
		for( int i = 1; i < Integer.MAX_VALUE; i++ )
		{
			candidate = "rId" + i;
			if( !( relationships.containsKey( candidate ) ) )
				return candidate;
		}
		return candidate;
	}

	public int size()
	{
		return relationships.size();
	}

	public void removeRelationship( String id )
	{
		relationships.remove( id );
	}

	public void clear()
	{
		relationships.clear();
	}

	/**
	 * Stores under the given id and replaces any relationship already held under it.
	 */
	public void addWithId( String id, Relationship relationship )
	{
		relationships.put( id, relationship );
	}

	public String getTarget( String partName )
	{
		// The argument is used as a relationship id, not matched against targets; an unknown id
		// gives null.
		Relationship r = (Relationship)relationships.get( partName );
		return r != null ? r.getTarget() : null;
	}

	public Relationship getRelationship( String id )
	{
		return (Relationship)relationships.get( id );
	}

	/**
	 * search relation for id.
	 */
	public Relationship findById( String id )
	{
		return (Relationship)relationships.get( id );
	}

	/**
	 * search relation for type.
	 */
	public Relationship findByType( String type )
	{
		java.util.Iterator keys = relationships.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = (String)keys.next();
			Relationship relationship = (Relationship)relationships.get( key );
			// Case-insensitive match; the first hit in hash order is returned, null if none.
			if( relationship.getType().equalsIgnoreCase( type ) )
				return relationship;
		}
		return null;
	}

	/**
	 * search relation part name by type.
	 */
	public String getTargetByType( String type )
	{
		java.util.Iterator keys = relationships.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = (String)keys.next();
			Relationship relationship = (Relationship)relationships.get( key );
			if( relationship.getType().equalsIgnoreCase( type ) )
				return relationship.getTarget();
		}
		return null;
	}

	/**
	 * search relation part names by type.
	 */
	public List<String> getTargetsByType( String type )
	{
		// Collects every matching target; the list is empty, not null, when nothing matches.
		List result = new ArrayList();
		java.util.Iterator keys = relationships.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = (String)keys.next();
			Relationship relationship = (Relationship)relationships.get( key );
			if( relationship.getType().equalsIgnoreCase( type ) )
				result.add( relationship.getTarget() );
		}
		return result;
	}

	/**
	 * search relations for type.
	 */
	public ArrayList<Relationship> getRelationshipsByType( String type )
	{
		ArrayList result = new ArrayList();
		java.util.Iterator keys = relationships.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = (String)keys.next();
			Relationship relationship = (Relationship)relationships.get( key );
			if( relationship.getType().equalsIgnoreCase( type ) )
				result.add( relationship );
		}
		return result;
	}

	public String getIdForTarget( String targetName )
	{
		// Null or empty names return null without scanning; otherwise the id of a relationship
		// whose target equals the name ignoring case.
		if( targetName == null || targetName.length() <= 0 )
			return null;

		java.util.Iterator keys = relationships.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = (String)keys.next();
			Relationship relationship = (Relationship)relationships.get( key );
			if( relationship.getTarget().equalsIgnoreCase( targetName ) )
				return key;
		}

		return null;
	}

	/**
	 * Returns an iterator over the relationship ids.
	 */
	public Iterator keyIterator()
	{
		// The iterator runs over the live key set, so it reflects later changes to the table.
		return relationships.keySet().iterator();
	}

}
