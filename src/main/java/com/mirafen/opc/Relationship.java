package com.mirafen.opc;

/**
 * One relationship: target, type, id and external flag. The id stays null when created without
 * one, and Relationships keys entries by its own id regardless of this field.
 */
public class Relationship
{
	private boolean external;

	private String target;

	private String type;

	private String id;

	private Relationship()
	{
	}

	/**
	 * Copy contructor.
	 */
	public Relationship(Relationship relationship)
	{
		// Copies all four fields, so a later setTarget on either object leaves the other
		// unchanged.
		this.target = relationship.getTarget();
		this.type = relationship.getType();
		this.id = relationship.getId();
	    this.external = relationship.isExternal();
	}

	// <summary>
	// Creates a new Relationship without an ID.
	// To set Relationship ID manualy use another ctor.
	// </summary>
	// <param name="targetUri">Target element URI or URL.</param>
	// <param name="relationshipType">Relationship Original type.</param>
	public Relationship( String targetUri, String relationshipType )
	{
		// The id stays null and external stays false.
		target = targetUri;
		type = relationshipType;
	}

	// <summary>
	// Creates a new Relationship.
	// </summary>
	// <param name="targetUri">Target element URI or URL.</param>
	// <param name="relationshipType">Relationship Original type.</param>
	// <param name="id">Relationship ID.</param>
	public Relationship( String targetUri, String relationshipType, String id )
	{
		this.target = targetUri;
		this.type = relationshipType;
		this.id = id;
	}

	// <summary>
	// Creates a new Relationship.
	// </summary>
	// <param name="targetUri">Target element URI or URL.</param>
	// <param name="relationshipType">Relationship Original type.</param>
	// <param name="id">Relationship ID.</param>
	// <param name="external">Whether the target is an external resource.</param>
	public Relationship( String targetUri, String relationshipType, String id,
			boolean external )
	{
		this.target = targetUri;
		this.type = relationshipType;
		this.id = id;
		this.external = external;
	}

	// <summary>
	// Creates a new Relationship without an ID.
	// To set Relationship ID manualy use another ctor.
	// </summary>
	// <param name="targetUri">Target element URI or URL.</param>
	// <param name="relationshipType">Relationship Original type.</param>
	// <param name="external">Whether the target is an external resource.</param>
	public Relationship( String targetUri, String relationshipType,
			boolean external )
	{
		// Delegates to the two-argument constructor, so the id stays null.
		this( targetUri, relationshipType );
		this.external = external;
	}

	// <summary>
	// Gets a bool that indicates whether Target attribute indicates
	// external resource.
	// </summary>
	public boolean isExternal()
	{
		return external;
	}

	// <summary>
	// Gets or sets target referenced element as URI or URL.
	// </summary>
	public String getTarget()
	{
		return target;
	}

	/**
	 * The target is the only field that can change after construction.
	 */
	public void setTarget( String target )
	{
		this.target = target;
	}

	// <summary>
	// Gets relationship RelationshipType attribute.
	// </summary>
	public String getType()
	{
		return type;
	}

	public String getId()
	{
		return id;
	}
}
