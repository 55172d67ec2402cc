/*
 * Collects the string and char constants that the mail engine shares: header names, MIME content
 * types, lowercase keys for matching header text, attachment file extensions, single characters
 * and short separators. As interface fields they are all implicitly public, static and final, so
 * they act as compile-time constants.
 */
package com.rentavan.jira.emh.engine.support;

/**
 * Contains an assortment of useful constants.
 */
public interface IMailDefinitions
{
    String MESSAGE_ID_HEADER = "Message-Id";
    String X_PRIORITY_HEADER = "X-Priority";

    String MESSAGE_RFC822 = "message/rfc822";
    String NAME_EQUALS_KEY = "name=";
    String FILENAME_EQUALS_KEY = "filename=";
    /**
     * These are lowercase with a trailing colon, unlike the mixed-case header names below. String
     * comparison is case-sensitive, so they only match text that is already lowercase.
     */
    String CONTENT_TYPE_KEY = "content-type:";
    String CONTENT_LOCATION_KEY = "content-location:";
    String TO_COLON = "to:";

    /**
     * Holds the same value as CONTENT_TYPE further down.
     */
    String CONTENT_TYPE_HDR = "Content-Type";
    String SUBJECT_HDR = "Subject";
    String FROM_HDR = "From";
    String TO_HDR = "To";
    String CC_HDR = "Cc";
    String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    /**
     * Lowercase twin of CONTENT_TRANSFER_ENCODING, for case-sensitive comparison against
     * lowercased text.
     */
    String CONTENT_TRANSFER_ENCODING_LC = "content-transfer-encoding";
    String QUOTED_PRINTABLE = "quoted-printable";

    String MULTIPART = "multipart";
    /**
     * Wildcard subtype form, which JavaMail's Part.isMimeType accepts as any multipart subtype;
     * TEXT_ANY works the same way for text.
     */
    String MULTIPART_ANY = "multipart/*";
    String MULTIPART_ALTERNATE_CONTENT_TYPE = "multipart/alternative";
    String MULTIPART_MIXED_CONTENT_TYPE = "multipart/mixed";
    String MULTIPART_RELATED_CONTENT_TYPE = "multipart/related";
    String MULTIPART_SIGNED_TYPE = "multipart/signed";

    String TEXT_ANY = "text/*";
    String TEXT_HTML = "text/html";
    String TEXT_PLAIN = "text/plain";
    String TEXT_CALENDAR = "text/calendar";

    /**
     * Both "image/jpg" and the standard "image/jpeg" are listed, as are "image/png" and
     * "image/x-png", so either spelling can be checked.
     */
    String IMAGE_JPG_CONTENT_TYPE = "image/jpg";
    String IMAGE_SVG_XML_CONTENT_TYPE = "image/svg+xml";
    String IMAGE_JPEG_CONTENT_TYPE = "image/jpeg";
    String IMAGE_GIF_CONTENT_TYPE = "image/gif";
    String IMAGE_PNG_CONTENT_TYPE = "image/png";
    String IMAGE_XPNG_CONTENT_TYPE = "image/x-png";
    String IMAGE_BMP_CONTENT_TYPE = "image/bmp";
    String IMAGE_TIFF_CONTENT_TYPE = "image/tiff";
    String APPLICATION_PDF_CONTENT_TYPE = "application/pdf";
    String APPLICATION_PGP_SIGNATURE = "application/pgp-signature";
    String APPLICATION_PKCS7_SIGNATURE = "application/pkcs7-mime";
    String APPLICATION_XPKCS7_SIGNATURE = "application/x-pkcs7-mime";
    /**
     * Prefix of a data URI. Together with BASE64_COMMA it frames the media type of inline base64
     * content, as in "data:image/png;base64,".
     */
    String DATA_COLON = "data:";

    String SMIME_TYPE = "smime-type";
    String SMIME_TYPE_SIGNED_DATA = "signed-data";

    String CONTENT_ID = "Content-ID";
    String PROTOCOL = "protocol";

    String REFERENCES = "References";
    String IN_REPLY_TO = "In-Reply-To";

    String FINAL_RECIPIENT = "final-recipient";

    String UTF8 = "UTF-8";

    String X_MAILER = "X-Mailer";

    String FROM_ADDRESS = "fromAddress";
    String SENDER_USER = "senderUser";

    String BODY = "body";
    String SUBJECT = "subject";
    String TO_ADDRESSES = "toAddresses";
    String CC_ADDRESSES = "ccAddresses";
    String BCC_ADDRESSES = "bccAddresses";
    String ALL_ADDRESSES = "allAddresses";

    // Extensions for attachment types.
    String JPG_EXT = "jpg";
    String SVG_EXT = "svg";
    String GIF_EXT = "gif";
    String PNG_EXT = "png";
    String BMP_EXT = "bmp";
    String TIF_EXT = "tif";
    String TXT_EXT = "txt";
    String HTML_EXT = "html";
    String EML_EXT = "eml";

    String BIN_EXT = "bin";

    // Single chars.
    char DOUBLE_QUOTE_CH = '\"';
    char SPACE_CH = ' ';
    char EQUALS_CH = '=';
    char SQUOTE_CH = '\'';
    char DQUOTE_CH = '"';
    char SEMI_CH = ';';
    /**
     * Character code 10, the line feed.
     */
    char LF_CH = 10;
    char QUESTION_CH = '?';
    char FWDSLASH_CH = '/';
    char AT_CH = '@';

    String HTTP = "http";

    String IMAGE_SLASH = "image/";
    String NAME = "name";
    String BOUNDARY = "boundary";

    String BOUNDARY_EQUALS = "boundary=";
    String INLINE = "inline";

    String CONTENT_DISPOSITION = "Content-Disposition";
    String CONTENT_TYPE = "Content-Type";

    String MACINTOSH_ENC = "macintosh";

    String CHARSET = "charset";

    // Single char strings
    String NBSP_OOAO_STR = "\u00A0"; // char 160
    String NEWLINE_STR = "\n";

    /**
     * Opens an RFC 2047 encoded word in header text, such as an encoded subject.
     */
    String EQUALS_QUESTION = "=?";
    String CRLF = "\r\n";
    String SEMI_STR = ";";
    String EQUALS_STR = "=";
    String DBLQUOTE_STR = "\"";
    /**
     * Same value as BNDRY_PREFIX: the two dashes that begin a multipart boundary line.
     */
    String DASHDASH_STR = "--";

    String EMPTY_STR = "";
    String BNDRY_PREFIX = "--";
    String CHARSET_EQUALS = "charset=";
    String CONTENT_TYPE_CLN_SP = "content-type: ";
    String SQUOTE_STR = "'";
    String DQUOTE_STR = "\"";
    String COMMA_STR = ",";
    String LFLF = "\n\n";
    String BASE64_COMMA = "base64,";
}
