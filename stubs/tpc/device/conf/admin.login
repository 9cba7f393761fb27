db2inst1
oldpass
