¡¾ÔÚÏßÄ£°æ¡¿/ZHUOH/
/CHUCFS/  /Caipm/ x/SHUL/
/KOUW/ /MEMO/
/REMAIN/
/USERID/  /SHIJ/


