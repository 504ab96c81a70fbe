package com.mirafen.opc;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Well-known package URIs and part names, built once when the class loads.
 */
public final class PackageUris
{
	public static final String relsFolder;

	public static final String relsSuffix;

	public static final char separator;

	public static final String separatorString;

	public static final String propsFolder;

	public static final String corePropsFile;

	/**
	 * /_rels/.rels
	 */
	public static final URI relationshipsPartUri;

	/**
	 * /_rels/.rels as PartName
	 */
	public static final PartName relationshipsPart;

	/**
	 * /docProps/core.xml
	 */
	public static final URI corePropsUri;

	/**
	 * /docProps/core.xml as PartName
	 */
	public static final PartName corePropsPart;

	/**
	 * /
	 */
	public static final URI rootUri;
	private static URI rootUriAlt;

	/**
	 * /
	 */
	public static final PartName rootPart;

	/**
	 * If a URI or PartName constructor throws, the matching constants end up null rather than
	 * failing class loading.
	 */
	static
	{

		/*
		 * the values are built in locals first because creating them may
		 * throw exceptions.
		 */
		URI sRootUri = null;
		URI sRelationshipsPartUri = null;
		URI sCorePropsPartUri = null;
		/* relsSuffix/Folder are used in URIs so there can be no whitespaces */
		relsFolder = "_rels";
		relsSuffix = ".rels";
		separator = '/';
		separatorString = "/";
		propsFolder = "docProps";
		corePropsFile = "core.xml";

		try
		{
			/*
			 * static Uri objects
			 */

			// provide a Uri set for every Url
			sRootUri = new URI( separatorString );
			// The char separator is concatenated with String operands, giving "/_rels/.rels". The
			// core properties URI is built the same way, giving "/docProps/core.xml".
			sRelationshipsPartUri = new URI( separator + relsFolder + separator
					+ relsSuffix );
			rootUriAlt = new URI( separatorString );

			sCorePropsPartUri = new URI( separator + propsFolder + separator
					+ corePropsFile );
		}
		catch( URISyntaxException e )
		{

		}

		// assign to the final URIs.
		rootUri = sRootUri;
		relationshipsPartUri = sRelationshipsPartUri;
		corePropsUri = sCorePropsPartUri;

		PartName sRelationshipsPart = null;
		PartName sCorePropsPart = null;
		PartName sRootPart = null;

		try
		{

			/*
			 * static part objects
			 */
			sRelationshipsPart = newPartName( relationshipsPartUri );

			sCorePropsPart = newPartName( corePropsUri );

			// The root part is built directly with false, unlike newPartName, which always passes
			// true.
			sRootPart = new PartName( rootUri, false );
		}
		catch( RuntimeException e )
		{
		}

		// assign to the final part names.
		relationshipsPart = sRelationshipsPart;
		corePropsPart = sCorePropsPart;
		rootPart = sRootPart;
	}

	/**
	 * A null URI is rejected with the message "partName".
	 */
	public static PartName newPartName( URI uri ) throws RuntimeException
	{
		if( uri == null )
			throw new IllegalArgumentException( "partName" );

		return new PartName( uri, true );
	}

	/**
	 * A syntax error is rethrown unchecked with only its message. A null path makes the URI
	 * constructor throw NullPointerException.
	 */
	public static PartName newPartName( String path ) throws RuntimeException
	{
		URI uri;
		try
		{
			uri = new URI( path );
		}
		catch( URISyntaxException e )
		{
			throw new RuntimeException( e.getMessage() );
		}
		return newPartName( uri );
	}
}
