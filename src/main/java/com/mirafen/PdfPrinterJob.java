/*
 * Renders java.awt.print pages into a PDF with iText and writes the result to a caller's stream.
 * The constructor loads fonts from the option's font directories into a DefaultFontMapper and
 * gives each font an encoding. setPrintable or setPageable stores the pages, and print then draws
 * each page through iText printer graphics into an in-memory PDF. That PDF is copied through a
 * PdfStamper to the destination, which is left open. Dialogs, copies and cancellation return fixed
 * answers.
 */
package com.mirafen;

import com.mirafen.h.IteratorUtils;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * PDF PrinterJob using iText
 */
public class PdfPrinterJob extends PrinterJob
{
	/**
	 * Lets iText close its output without closing the caller's stream, because close only flushes.
	 */
	private static class NonClosingOutputStream extends OutputStream
	{
		private final OutputStream out;

		@Override
		public void write (int b) throws IOException
		{
			out.write(b);
		}

		@Override
		public void write (byte[] b) throws IOException
		{
			out.write(b);
		}

		@Override
		public void write (byte[] b, int off, int len) throws IOException
		{
			out.write(b, off, len);
		}

		@Override
		public void flush () throws IOException
		{
			out.flush();
		}

		@Override
		public void close () throws IOException
		{
			out.flush();
		}

		NonClosingOutputStream (OutputStream out)
		{
			this.out = out;
		}
	}

	private Pageable pageable;
	private String jobName;
	private OutputStream destination;
	private PrintOptions options;
	private DefaultFontMapper fontMapper;

	/**
	 * Constructor
	 * 
	 * @param dest
	 *            a client-supplied <code>OutputStream</code>. In the event of an error, the <code>OutputStream</code> will not be closed.
	 * @param opts
	 *            options to use while printing.
	 */
	public PdfPrinterJob (OutputStream dest, PrintOptions opts)
	{
		if (dest == null)
		{
			throw new IllegalArgumentException("dest must be non-null");
		}

		if (opts == null)
		{
			throw new IllegalArgumentException("opts must be non-null");
		}

		destination = dest;
		options = opts;

		try
		{
			// Runs here so fontMapper exists before any print; if registration throws, the job
			// stays usable, but fontMapper may be null or hold only the fonts registered before
			// the failure.
			registerFonts();
		}
		catch (Throwable x)
		{
			// font registration failures are ignored
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The <code>Printable</code> will be printed with the default <code>PageFormat</code>.
	 * </p>
	 * 
	 * @param painter
	 *            the <code>Printable</code> to print.
	 */
	@Override
	public void setPrintable (Printable painter)
	{
		// PrinterJob.defaultPage() calls defaultPage(new PageFormat()), which here returns a copy
		// of it, so every page gets Java's default format.
		setPageable(new SimplePageable(defaultPage(), painter));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPrintable (Printable painter, PageFormat format)
	{
		setPageable(new SimplePageable(format, painter));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPageable (Pageable document) throws NullPointerException
	{
		if (document == null)
		{
			throw new NullPointerException();
		}
		pageable = document;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation never returns <code>true</code>.
	 * </p>
	 */
	@Override
	public boolean printDialog () throws HeadlessException
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation never returns a different <code>PageFormat</code>.
	 * </p>
	 */
	@Override
	public PageFormat pageDialog (PageFormat page) throws HeadlessException
	{
		return page;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation never returns a different <code>PageFormat</code>.
	 * </p>
	 */
	@Override
	public PageFormat defaultPage (PageFormat format)
	{
		return (PageFormat) format.clone();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation never returns a different <code>PageFormat</code>.
	 * </p>
	 */
	@Override
	public PageFormat validatePage (PageFormat page)
	{
		return (PageFormat) page.clone();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Multiple calls to this method, before <code>destination</code> is closed, will result in multiple iText documents being emitted to
	 * <code>destination</code>.
	 * </p>
	 */
	@Override
	public void print () throws PrinterException
	{
		if (pageable == null)
		{
			throw new IllegalStateException("nothing to print!");
		}

		if (destination == null)
		{
			throw new IllegalStateException("output stream is null!");
		}

		com.lowagie.text.Document document = new com.lowagie.text.Document();
		PageFormat firstPageFormat = pageable.getPageFormat(0);
		try
		{
			// The first page's size and margins must be set before document.open so that they
			// apply to page one; each later page sets its own before newPage.
			applyPageSize(document, firstPageFormat);
			// dont write destination directly because PdfWriter will close it...
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PdfWriter writer = PdfWriter.getInstance(document, baos);
			document.open();
			PdfContentByte cb = writer.getDirectContent();
			int pgNo = 0;
			int code = Printable.PAGE_EXISTS;
			PageFormat pf = firstPageFormat;
			// Stops at whichever comes first: the Printable answering NO_SUCH_PAGE, or the
			// pageable's page count. A SimplePageable finds that count on the first call by
			// rendering to a scratch image, then caches it.
			while (code != Printable.NO_SUCH_PAGE && pgNo < pageable.getNumberOfPages())
			{
				Printable printable = pageable.getPrintable(pgNo);
				// With a mapper, AWT fonts are matched to the registered font files; with null,
				// iText uses its default mapping.
				DefaultFontMapper fm = options.isEmbedFonts() ? fontMapper : null;
				Graphics2D g2d = cb.createPrinterGraphics((float) pf.getWidth(), (float) pf.getHeight(), fm, this);
				code = printable.print(g2d, pf, pgNo);
				g2d.dispose();
				pgNo++;
				// For a 3-page pageable, pages 0 and 1 each open a following page with its own
				// format, and after page 2 pgNo is 3, so no extra page is started.
				if (pgNo < pageable.getNumberOfPages())
				{
					pf = pageable.getPageFormat(pgNo);
					applyPageSize(document, pf);
					if (!document.newPage())
					{
						throw new com.lowagie.text.DocumentException("com.lowagie.text.Document.newPage returned false.");
					}
				}
			}
			document.close();
			// The bytes are copied only after document.close, because PdfWriter closes its stream
			// at that point and writing straight to destination would close the caller's stream.
			stampAndWrite(baos.toByteArray(), destination);
		}
		catch (Exception e)
		{
			// Any failure inside the try, including DocumentException and IOException, is rethrown
			// as a PrinterException that keeps the original exception as its cause.
			PrinterException pe = new PrinterException(e.getMessage());
			pe.initCause(e);
			throw pe;
		}
	}

	private void registerFonts()
	{
		fontMapper = new DefaultFontMapper();
		// When no font names are set, the directory list from FontPaths, via getFontDirectories,
		// is used instead.
		List fontNames = options.getFontNames();
		if (fontNames == null)
		{
			fontNames = options.getFontDirectories();
		}
		Object last = null;
		for (IteratorUtils.ReverseListIterator i = new IteratorUtils
			.ReverseListIterator(fontNames); i.hasNext();)
		{
			String name = (String) i.next();
			// insertDirectory scans the folder for font files and records each font by name; a
			// missing folder adds nothing.
			fontMapper.insertDirectory(name);
		}
		Map encodings = options.getEncodings();
		// Every registered font gets the encoding mapped to its name in the options, or else
		// Identity-H, a CID encoding that can reach any glyph in the font.
		for (Iterator i = fontMapper.getMapper().keySet().iterator(); i.hasNext();)
		{
			String name = (String) i.next();
			if (name.startsWith("SimSun"))
			{
				int x = 0;
			}
			DefaultFontMapper.BaseFontParameters params = fontMapper.getBaseFontParameters(name);
			if (encodings == null)
			{
				params.encoding = BaseFont.IDENTITY_H;
			}
			else
			{
				String encoding = (String) encodings.get(name);
				if (encoding == null)
				{
					encoding = BaseFont.IDENTITY_H;
				}
				params.encoding = encoding;
			}
		}
	}

	private void stampAndWrite (byte[] rawPdf, OutputStream out) throws IOException,
		com.lowagie.text.DocumentException
	{
		PdfReader r = new PdfReader(rawPdf);
		// Selecting "1-N" keeps every page; for a 3-page document the range is "1-3".
		r.selectPages("1-" + r.getNumberOfPages());
		// PdfStamper.close closes its output stream, so the wrapper keeps destination open.
		PdfStamper s = new PdfStamper(r, new NonClosingOutputStream(out));
		s.close();
		r.close();
	}

	private void applyPageSize (Document document, PageFormat posFormat)
		throws com.lowagie.text.DocumentException
	{
		// The margins are the gaps around the imageable area. For example, a 612 by 792 point page
		// with its imageable area at 72,72 and sized 468 by 648 gives l=72, r=612-468-72=72, t=72
		// and b=792-648-72=72.
		Rectangle size = new Rectangle((float) posFormat.getWidth(),
			(float) posFormat.getHeight());
		float l = (float) posFormat.getImageableX();
		float r = (float) (posFormat.getWidth() - posFormat.getImageableWidth() - l);
		float t = (float) posFormat.getImageableY();
		float b = (float) (posFormat.getHeight() - posFormat.getImageableHeight() - t);

		if (!document.setPageSize(size))
		{
			throw new com.lowagie.text.DocumentException("com.lowagie.text.Document.setPageSize returned false.");
		}

		if (!document.setMargins(l, r, t, b))
		{
			throw new com.lowagie.text.DocumentException("com.lowagie.text.Document.setMargins returned false.");
		}
	}

	@Override
	public void setCopies (int copies)
	{
	}

	@Override
	public int getCopies ()
	{
		// setCopies stores nothing, so one copy is always reported.
		return 1;
	}

	@Override
	public String getUserName ()
	{
		// Returns the JVM's user.name property.
		return System.getProperty("user.name");
	}

	@Override
	public void setJobName (String jobName)
	{
		if (jobName == null)
		{
			// Rejecting null means getJobName returns null only before any name has been set.
			throw new NullPointerException("jobName cannot be null");
		}
		this.jobName = jobName;
	}

	@Override
	public String getJobName ()
	{
		return jobName;
	}

	@Override
	public void cancel ()
	{
	}

	@Override
	public boolean isCancelled ()
	{
		// cancel does nothing, so this is always false.
		return false;
	}
}
